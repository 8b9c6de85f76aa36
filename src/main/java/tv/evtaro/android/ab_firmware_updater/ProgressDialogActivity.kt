/*
 * Shows a non-cancelable horizontal progress dialog in its own activity and drives it from a
 * process-wide state flow held in the companion. A caller uses start to launch the activity with a
 * message, sets progress from anywhere, and calls dismiss, which writes -1. The collector started
 * in onCreate then closes the dialog and finishes the activity. isShowing is true from onCreate
 * until onDestroy.
 */
package tv.evtaro.android.ab_firmware_updater

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ProgressDialogActivity:Activity() {
    /**
     * The Main dispatcher lets the collector update the dialog directly, and onDestroy cancels
     * this scope's children.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isShowing = true
        val progressDialog = ProgressDialog(this).apply {
            max = 100
            setMessage(intent.getStringExtra("text"))
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            // A null format hides the numeric "n/100" text under the bar, leaving only the
            // percentage.
            setProgressNumberFormat(null)
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            show()
        }
        scope.launch {
            // StateFlow delivers the current value first and then only the latest value, so
            // intermediate updates can be skipped.
            progressFlow.collect{
                // -1 means the dialog was dismissed
                if(it == -1){
                    progressDialog.dismiss()
                    this@ProgressDialogActivity.finish()
                }
                else{
                    progressDialog.progress = it
                }
            }
        }
    }


    override fun onDestroy() {
        isShowing = false
        scope.coroutineContext.cancelChildren()
        super.onDestroy()
    }

    companion object{
        var isShowing = false
            private set
        /**
         * The initial -1 means no dialog is active; it lives in the companion, so every instance
         * reads the same value.
         */
        private val progressFlow = MutableStateFlow(-1)
        var progress: Int
            get() = progressFlow.value
            set(value) { progressFlow.value = value }

        fun dismiss(){
            progress = -1
        }
        fun start(context: Context, text:String){
            // Resetting only from -1 keeps progress already set, so 40 stays 40 on a repeated
            // start; a leftover -1 would make the new collector dismiss at once.
            if(progress == -1) {
                progress = 0
            }
            val intent = Intent(context, ProgressDialogActivity::class.java)
            // NEW_TASK allows starting from a non-Activity context, and SINGLE_TOP reuses an
            // instance already on top.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("text", text)
            context.startActivity(intent)
        }
    }


}
