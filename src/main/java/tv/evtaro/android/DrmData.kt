/*
 * Holds DRM settings for playback. makeDefault builds a widevine entry that sends the token in an
 * X-AxDRM-Message request header.
 */
package tv.evtaro.android

data class DrmData (
    var drm_scheme: String = "",
    var drm_license_url: String = "",
    var drm_key_request_properties: Map<String, String> = emptyMap(),
    var drm_multi_session: Int = 0
) {
    companion object {
        @JvmStatic
        fun makeDefault(licenseUrl: String, token: String) =
            DrmData("widevine", licenseUrl, mapOf("X-AxDRM-Message" to token), 0)
    }
}
