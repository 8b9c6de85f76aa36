/*
 * Contract for downloading a firmware update while reporting whole-percent progress as a Flow.
 */
package tv.evtaro.android.ab_firmware_updater

import kotlinx.coroutines.flow.Flow

interface FirmwareUpdateDownloader {
    /** Emits progress: 0-100 */
    fun download(): Flow<Int>
}
