package tv.evtaro.android.common.utils

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SuUtils {
    private const val TAG = "SuUtils"

    /**
     * Runs a shell command line (e.g. "su 0 service call ...") and waits for it to end on the IO
     * dispatcher. A non-zero exit code is only logged; failing to start the process throws.
     */
    suspend fun exec(command: String) {
        withContext(Dispatchers.IO) {
            val process = Runtime.getRuntime().exec(command)
            val error = process.errorStream.bufferedReader().readText()
            val exitCode = process.waitFor()
            if (exitCode != 0) {
                Log.e(TAG, "exec \"$command\" exit code: $exitCode, $error")
            }
        }
    }
}
