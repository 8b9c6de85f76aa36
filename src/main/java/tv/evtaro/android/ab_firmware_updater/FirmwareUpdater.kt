/*
 * Runs a repeating A/B firmware update cycle on the main thread: it checks for a new version, may
 * ask the user through a notification, downloads the image, installs it and reboots. A single
 * state flow records the current phase. While a download or install is running, start() with an
 * activity only reopens the progress dialog, and after a successful install it only offers the
 * reboot. Otherwise start() cancels any running loop and launches a new one, which checks again
 * every five minutes until an install succeeds. Download progress fills the first half of the
 * progress bar and installation progress fills the second half.
 */
package tv.evtaro.android.ab_firmware_updater

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import tv.evtaro.android.AbFirmwareUpdateNotification
import tv.evtaro.client.android.R
import tv.evtaro.maintenance.otaupgrade.Updater

class FirmwareUpdater(
    private val context: Context,
    private val updateChecker: FirmwareUpdateChecker,
    private val updateDownloader: FirmwareUpdateDownloader,
    private val firmwareUpdateFilePath: String,
    private val showNotification: (AbFirmwareUpdateNotification) -> Unit
) {

    /**
     * Phases of the update cycle; only LOADING, UPDATING and WAITING_REBOOT change what start()
     * does.
     */
    private enum class State {
        IDLE, DELAY, CHECK_NEW_VERSION, LOADING, UPDATING, WAITING_REBOOT
    }

    /**
     * Holds the loop coroutine so that a later start() can cancel it before launching another; it
     * is null before the first start.
     */
    private var runUpdateLoopJob: Job? = null
    private val stateFlow = MutableStateFlow(State.IDLE)
    /**
     * 300,000 ms is five minutes between checks after the first attempt.
     */
    private val delayBetweenUpdateChecksMs = 300_000L

    fun start(activity: Activity?) {
        Log.d(TAG, "Start non-streaming A/B firmware updater")
        // With no activity the state check is skipped and the loop is always restarted.
        activity?.let {
            when (stateFlow.value) {
                State.LOADING, State.UPDATING -> {
                    ProgressDialogActivity.start(
                        context,
                                context.getString(R.string.update_start_downloading) +
                                "\n\n" + context.getString(R.string.update_start_downloading_warn)
                    )
                    return
                }
                State.WAITING_REBOOT -> {
                    val updateNotification = AbFirmwareUpdateNotification(
                        context.getString(R.string.update_install_message)
                    )
                    showNotification(updateNotification)
                    // Waits for the user's answer; if the user declines, the state stays
                    // WAITING_REBOOT and nothing else happens.
                    GlobalScope.launch(Dispatchers.Main) {
                        if (updateNotification.confirmation.await()) {
                            rebootDevice()
                        }
                    }
                    return
                }
                else -> {}
            }
        }
        // Cancelling the old loop throws CancellationException into its suspended step, and
        // tryUpdate rethrows it, so the old loop ends.
        runUpdateLoopJob?.cancel()
        runUpdateLoopJob = GlobalScope.launch(Dispatchers.Main) {
            runUpdateLoop(activity)
        }
    }

    private suspend fun runUpdateLoop(activity: Activity?) {
        // Only the first attempt gets the activity, so the no-update toast and the forced
        // confirmation apply to a user-started check; later attempts pass null.
        tryUpdate(activity)
        while (true) {
            // Only a successful install sets WAITING_REBOOT, so a failure or a declined prompt
            // leads to another check after the delay.
            if (stateFlow.value == State.WAITING_REBOOT) {
                break
            }
            stateFlow.value = State.DELAY
            delay(delayBetweenUpdateChecksMs)
            tryUpdate(null)
        }
    }

    private suspend fun tryUpdate(activity: Activity?) {
        stateFlow.value = State.CHECK_NEW_VERSION

        val hasUpdates = hasUpdates()
        if (!hasUpdates) {
            if (activity != null) {
                Toast.makeText(activity, R.string.update_no_update_message, Toast.LENGTH_SHORT).show()
            }
            Log.d(TAG, "No firmware update available")
            return
        }
        Log.i(TAG, "Firmware update available")
        // A user-started check always asks; a background check asks only when bit 0x01 of the
        // stored flags is set.
        val needConfirmation = activity != null || isConfirmationNeeded()
        if (needConfirmation) {
            val updateNotification = AbFirmwareUpdateNotification(
                context.getString(R.string.update_download_message)
            )
            showNotification(updateNotification)
            // Suspends until the user answers; declining returns without changing state, so the
            // loop schedules the next check.
            val accepted = updateNotification.confirmation.await()
            if (!accepted) {
                return
            }
            ProgressDialogActivity.start(
                context,
                context.getString(R.string.update_start_downloading) +
                        "\n\n" + context.getString(R.string.update_start_downloading_warn)
            )
        }

        stateFlow.value = State.LOADING
        try {
            updateDownloader.download()
                .collect {
                    Log.i(TAG, "download firmware $it%")
                    // The download percent is halved, so 60% appears as 30 on the bar.
                    ProgressDialogActivity.setProgress(it / 2)
                }
        } catch (e: Throwable) {
            e.printStackTrace()
            ProgressDialogActivity.dismiss()
            // Cancellation must propagate so that a cancelled loop stops instead of carrying on to
            // the next check.
            if (e is CancellationException) {
                throw e
            }
            // The failure toast appears only when the user was asked, which is also when the
            // dialog was opened.
            if (needConfirmation) {
                Toast.makeText(context, "Can't download firmware update", Toast.LENGTH_SHORT).show()
            }
            return
        }

        stateFlow.value = State.UPDATING
        performVideostrongUpdate()
    }

    /**
     * Runs the check on the IO dispatcher; any exception counts as no update, so the loop simply
     * waits and tries again.
     */
    private suspend fun hasUpdates(): Boolean = withContext(Dispatchers.IO) {
        try {
            updateChecker.hasUpdates()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check if firmware update is available, assume no updates", e)
            false
        }
    }

    @OptIn(InternalCoroutinesApi::class)
    private suspend fun performVideostrongUpdate(): Boolean = suspendCancellableCoroutine { continuation ->
        val updater = Updater()
        // If the loop is cancelled during installation, the dialog closes and the updater is
        // stopped.
        continuation.invokeOnCancellation {
            ProgressDialogActivity.dismiss()
            updater.release();
            updater.cancelRunningUpdate()
        }
        // Installation progress occupies the second half of the progress bar
        CoroutineScope(continuation.context).launch {
            // The collector's parent is the caller's job, so it ends with the loop; a 40% install
            // shows as 70.
            updater.progressFlow.collect { progress ->
                ProgressDialogActivity.setProgress(progress / 2 + 50)
            }
        }
        updater.start(context, firmwareUpdateFilePath) { success ->
            if (success) {
                File(firmwareUpdateFilePath).delete()
                stateFlow.value = State.WAITING_REBOOT
                // Reboots at once when the dialog is showing or bit 0x08 is clear; otherwise
                // start() with an activity offers the reboot later.
                if (ProgressDialogActivity.isShowing() || !isNextReboot) {
                    rebootDevice()
                }
            } else {
                if (ProgressDialogActivity.isShowing()) {
                    Toast.makeText(context, R.string.update_unsuccessful, Toast.LENGTH_SHORT).show()
                }
            }
            ProgressDialogActivity.dismiss()
            // tryResume returns null if the continuation was already cancelled or resumed, so
            // completeResume runs only for a live continuation.
            val token = continuation.tryResume(success)
            if (token != null) continuation.completeResume(token)
        }
    }

    private fun rebootDevice() {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.reboot(null)
    }

    private fun isConfirmationNeeded(): Boolean {
        val flags = getUpdateFlags()
        return flags and 0x01L != 0L
    }

    private val isNextReboot: Boolean
    get() {
        val flags = getUpdateFlags()
        return flags and 0x08L != 0L
    }

    /**
     * Both flag checks read this one long preference on every call; when it is absent the value is
     * 0, so no confirmation is needed and isNextReboot is false.
     */
    private fun getUpdateFlags(): Long {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val key = "update flags"
        return prefs.getLong(key, 0L)
    }

    companion object {
        const val TAG = "FirmwareUpdater"
    }
}
