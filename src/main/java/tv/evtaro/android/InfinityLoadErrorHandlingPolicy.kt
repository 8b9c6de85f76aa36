/*
 * Retry policy for ExoPlayer loads that keeps retrying some network failures without end and
 * leaves every other error to the default limit. The minimum retry count is raised to
 * Int.MAX_VALUE, so the loader never stops on count alone. getRetryDelayMsFor then chooses the
 * delay: fixed waits for 404 responses, UDP errors and unknown hosts, and the default count and
 * backoff for anything else.
 */
package tv.evtaro.android

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.UdpDataSource

import java.net.UnknownHostException

internal class InfinityLoadErrorHandlingPolicy : DefaultLoadErrorHandlingPolicy() {

    /**
     * Overrides only the count that the loader checks itself; getRetryDelayMsFor still ends
     * retries for other errors.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int): Int {
        return Int.MAX_VALUE
    }

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val exception = loadErrorInfo.exception
        // A 404 waits 5000 ms and is retried with no error-count check.
        if (exception is HttpDataSource.InvalidResponseCodeException
            && exception.responseCode == 404
        ) {
            return 5000
        }
        if (exception is UdpDataSource.UdpDataSourceException) {
            return 3000
        }
        if (exception is UnknownHostException) {
            return 3000
        }

        // Other errors are limited by the default policy's retry count, not by the unlimited override
        val minimumLoadableRetryCount =
            super.getMinimumLoadableRetryCount(loadErrorInfo.mediaLoadData.dataType)
        // Example: if the default count is 3, errors 1 to 3 get the default backoff and the fourth
        // returns C.TIME_UNSET, which makes the loader stop retrying.
        return if (loadErrorInfo.errorCount > minimumLoadableRetryCount) {
            C.TIME_UNSET
        } else {
            super.getRetryDelayMsFor(loadErrorInfo)
        }
    }
}
