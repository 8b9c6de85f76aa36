/*
 * Wraps a message whose outcome a caller can await through a deferred. The action completes it
 * with true and closes the activity, while the duration action or a cancel completes it with
 * false.
 */
package tv.evtaro.android

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import tv.evtaro.client.android.R

class AbFirmwareUpdateNotification(
    message: String,
    private val actionRes: Int = R.string.update_install_action,
    private val durationMs: Long = 0
) : Message() {
    val confirmation = CompletableDeferred<Boolean>()

    init {
        body = message
        show_instant_ms = System.currentTimeMillis()
    }

    override fun getActionName(context: Context) = context.getString(actionRes)

    override fun performAction(context: Activity) {
        super.performAction(context)
        // Only the first completion counts, so a later cancel cannot turn a confirmed true into
        // false.
        confirmation.complete(true)
        context.finish()
    }

    override fun performDurationAction() {
        super.performDurationAction()
        confirmation.complete(false)
    }

    override fun performAdditionalCancel() {
        super.performAdditionalCancel()
        confirmation.complete(false)
    }

    override fun getDuration(): Long = durationMs
}
