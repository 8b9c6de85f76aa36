package tv.evtaro.android.common.utils

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.concurrent.thread

object SuUtils {
    private const val TAG = "SuUtils"

    /**
     * Runs a shell command line (e.g. "su 0 service call ...") and waits for it to end on the IO
     * dispatcher. A non-zero exit code is only logged; failing to start the process throws.
     */
    suspend fun exec(command: String) {
        withContext(Dispatchers.IO) {
            val process = Runtime.getRuntime().exec(command)
            try {
                val drain = thread {
                    runCatching {
                        process.inputStream.use {
                            val buf = ByteArray(8192)
                            while (it.read(buf) >= 0) Unit
                        }
                    }
                }
                val error = process.errorStream.bufferedReader().use { it.readText() }
                val exitCode = process.waitFor()
                drain.join()
                if (exitCode != 0) {
                    Log.e(TAG, "exec \"$command\" exit code: $exitCode, $error")
                }
            } finally {
                runCatching { process.outputStream.close() }
                runCatching { process.inputStream.close() }
                runCatching { process.errorStream.close() }
                process.destroy()
            }
        }
    }
}
