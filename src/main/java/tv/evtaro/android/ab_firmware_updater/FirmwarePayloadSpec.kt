/*
 * Immutable description of one update payload: URL, offset, size and property strings.
 */
package tv.evtaro.android.ab_firmware_updater

data class FirmwarePayloadSpec(
    val url: String,
    val offset: Long,
    val size: Long,
    val properties: List<String>,
)
