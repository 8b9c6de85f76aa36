package tv.evtaro.android.ab_firmware_updater

import java.io.IOException

/**
 * Implementations may do network I/O, so the check suspends and can throw IOException.
 */
interface FirmwareUpdateChecker {
    /** @return true if there are firmware updates. */
    @Throws(IOException::class)
    suspend fun hasUpdates(): Boolean
}
