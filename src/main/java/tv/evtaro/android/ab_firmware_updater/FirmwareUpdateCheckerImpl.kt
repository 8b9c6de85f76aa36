/*
 * Checks for a firmware update by sending a HEAD request to a URL read on each call. A 304 reply
 * means no update, any 2xx means an update, and any other code throws. A blank URL returns false
 * without touching the network.
 */
package tv.evtaro.android.ab_firmware_updater

import android.util.Log
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

internal class FirmwareUpdateCheckerImpl(
    private val getUrl: () -> String,
    private val userAgentHeader: String,
    private val httpClient: OkHttpClient,
) : FirmwareUpdateChecker {
    @Throws(IOException::class)
    override suspend fun hasUpdates(): Boolean {
        val url = getUrl()
        if (url.isBlank()) {
            Log.d(TAG, "STB hasn't been activated yet or firmware update URL is not set")
            return false
        }
        Log.d(TAG, "Send HEAD request to check for updates: $url")

        return httpClient.newCall(makeRequest(url)).execute()
            .use { response ->
                when {
                    // 304 must be tested first, because OkHttp's isSuccessful covers only 200–299,
                    // so this code would otherwise fall through to the exception.
                    response.code == HTTP_NOT_MODIFIED -> false
                    response.isSuccessful -> true
                    else -> throw Exception("Bad response code: ${response.code}")
                }
            }
    }

    private fun makeRequest(url: String): Request = Request.Builder()
        .head()
        .url(url)
        .addHeader("User-Agent", userAgentHeader)
        .build()

    companion object {
        const val TAG = "FirmwareUpdateCheckerImpl"
        const val HTTP_NOT_MODIFIED = 304
    }
}
