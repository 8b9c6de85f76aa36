/*
 * Runs an over-the-air system update from a file through UpdateManager. start registers state,
 * status, completion and progress callbacks, binds, then reads the config and applies it on a
 * coroutine. A failure state, engine completion or a thrown error each calls release and then
 * reports the result through the listener. progressFlow carries the latest non-zero percentage to
 * observers.
 */
package tv.evtaro.maintenance.otaupgrade

import android.content.Context
import android.os.Handler
import android.os.UpdateEngine
import android.util.Log

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import tv.evtaro.maintenance.otaupgrade.extra.UpdateEngineErrorCodes
import tv.evtaro.maintenance.otaupgrade.extra.UpdateEngineStatuses
import tv.evtaro.maintenance.otaupgrade.extra.UpdateManager
import tv.evtaro.maintenance.otaupgrade.extra.UpdaterState

class Updater {
    /**
     * Handler() with no argument uses the calling thread's Looper, so the first access must be on
     * a thread that has one.
     */
    private val updateManager by lazy {
        UpdateManager(
            updateEngine = UpdateEngine(),
            handler = Handler()
        )
    }

    /**
     * Starts at 0. Neither release nor start resets it, so a new run begins with the previous
     * run's last value.
     */
    val progressFlow = MutableStateFlow(0)

    fun start(context: Context, updateFile: String, onCompleteListener: (isSucceeded: Boolean) -> Unit) {
        updateManager.setOnStateChangeCallback { stateId ->
            Log.i(
                TAG, "updateManager OnStateChange: " +
                UpdaterState.getStateText(stateId)
            )
            // State 1 ends this update attempt as failed
            if (1 == stateId) {
                release()
                onCompleteListener(false)
            }
        }
        updateManager.setOnEngineStatusUpdateCallback { status ->
            Log.i(
                TAG,
                "updateManager OnEngineStatusUpdate: " + UpdateEngineStatuses.getStatusText(
                    status
                )
            )
        }
        updateManager.setOnEngineCompleteCallback { code ->
            Log.i(
                TAG, "updateManager OnEngineComplete: " +
                        UpdateEngineErrorCodes.getCodeName(code!!)
            )
            release()
            onCompleteListener(UpdateEngineErrorCodes.isUpdateSucceeded(code))
        }
        updateManager.setOnProgressUpdateCallback { progress ->
            val progressPercentage = (100 * progress!!).toInt()
            if (progressPercentage != 0) {
                progressFlow.value = progressPercentage
            }
            Log.i(TAG, "updateManager OnProgressUpdate: $progressPercentage%")
        }

        updateManager.bind()
        // GlobalScope ties this work to no lifecycle. The config read moves to the IO dispatcher
        // inside getFileUpdateConfig.
        GlobalScope.launch {
            try {
                Log.i(TAG, "Start reading UpdateConfig")
                val cfg = getFileUpdateConfig(updateFile)
                Log.i(TAG, "UpdateConfig: $cfg")
                updateManager.applyUpdate(context, cfg)
            } catch (e: Throwable) {
                Log.e(TAG, "Failed to applyUpdate", e)
                release()
                onCompleteListener(false)
            }
        }
    }

    /**
     * Clearing the callbacks stops further events from reaching the listener of a finished
     * attempt.
     */
    fun release() {
        updateManager.unbind()

        updateManager.setOnStateChangeCallback(null)
        updateManager.setOnEngineStatusUpdateCallback(null)
        updateManager.setOnEngineCompleteCallback(null)
        updateManager.setOnProgressUpdateCallback(null)
    }
    /**
     * Errors are only logged, so callers receive no signal that the reset failed.
     */
    fun resetUpdate() {
        try {
            updateManager.resetUpdate()
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to reset update", e)
        }
    }

    fun cancelRunningUpdate() {
        try {
            updateManager.cancelRunningUpdate()
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to cancel running update", e)
        }
    }

    companion object {
        private const val TAG = "Updater"
    }
}
