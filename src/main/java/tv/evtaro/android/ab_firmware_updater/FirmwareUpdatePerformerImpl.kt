/*
 * Applies a firmware update by parsing a spec from the update file, binding a callback to the
 * update engine and starting payload application. It then suspends until the engine reports
 * completion. Status updates are only logged; the completion code alone decides the result or the
 * exception. clear() asks the engine to clean up an applied payload.
 */
package tv.evtaro.android.ab_firmware_updater

import android.util.Log
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal class FirmwareUpdatePerformerImpl(
    private val updateFilePath: String,
    private val updateEngine: UpdateEngine,
) : FirmwareUpdatePerformer {
    @Throws(IOException::class, IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    override suspend fun performUpdate(): FirmwareUpdatePerformer.Result {
        val spec = SpecParser().parse(File(updateFilePath))
        return suspendCoroutine { continuation ->
            updateEngine.bind(object : UpdateEngine.UpdateEngineCallback {
                override fun onStatusUpdate(status: UpdateEngine.Status, percent: Float) {
                    Log.d(TAG, "Update engine status updated: ${status.name}, percent: $percent")
                }

                // Resumes the suspended performUpdate call; a continuation may be resumed only
                // once, so a second completion callback on this binding would throw.
                override fun onPayloadApplicationComplete(error: UpdateEngine.Error) {
                    when (error) {
                        UpdateEngine.Error.UPDATED_BUT_NOT_ACTIVE -> continuation.resume(FirmwareUpdatePerformer.Result.REQUIRE_REBOOT)
                        UpdateEngine.Error.SUCCESS -> continuation.resume(FirmwareUpdatePerformer.Result.REQUIRE_CLEAN)
                        else -> continuation.resumeWithException(Exception("Failed to perform update: ${error.name}"))
                    }
                }
            })
            // Binding happens before applyPayload so the callback is in place when the engine
            // starts reporting.
            updateEngine.applyPayload(spec)
        }
    }

    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    override suspend fun clear() {
        updateEngine.cleanupAppliedPayload()
    }

    companion object {
        const val TAG = "FirmwareUpdatePerformerImpl"
    }
}
