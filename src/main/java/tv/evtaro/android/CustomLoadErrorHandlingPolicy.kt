/*
 * Changes how ExoPlayer retries failed loads. A socket timeout always retries after a fixed 3000
 * ms. An HTTP response with a code of 400 or above stops retrying once the error count passes six.
 * Every other case uses the default policy's delay.
 */
package tv.evtaro.android

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import java.net.SocketTimeoutException

class CustomLoadErrorHandlingPolicy: DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val exception = loadErrorInfo.exception
        if (exception is SocketTimeoutException) {
            return SOCKET_TIMEOUT_RETRY_DELAY
        }

        if (exception is HttpDataSource.InvalidResponseCodeException) {
            val code = exception.responseCode
            // Give up retrying after too many HTTP error responses
            if (code >= 400 && loadErrorInfo.errorCount > MAX_ERROR_COUNT_FOR_HTTP_4xx)
                // For example, the seventh error with code 404 on one load returns TIME_UNSET,
                // which means no further retry.
                return C.TIME_UNSET
        }

        return super.getRetryDelayMsFor(loadErrorInfo)
    }

    /**
     * Int.MAX_VALUE means the retry count alone never makes the load fail, so retries end only
     * when a delay of TIME_UNSET is returned.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int) =
        Int.MAX_VALUE

    companion object {
        const val SOCKET_TIMEOUT_RETRY_DELAY = 3000L
        const val MAX_ERROR_COUNT_FOR_HTTP_4xx: Int = 6
    }
}
