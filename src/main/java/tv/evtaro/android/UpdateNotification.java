/*
 * Wraps a pending firmware update as a user message whose action installs the update, then
 * restarts the current activity with the same intent it was launched with.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;

import tv.evtaro.client.android.R;

class UpdateNotification extends Message {
  public UpdateNotification(Context context) {
    this.body = context.getString(R.string.update_install_message);
    // Dates the message now, so it can be shown at once.
    this.show_instant_ms = System.currentTimeMillis();
  }

  public String getActionName(Context context) {
    return context.getString(R.string.update_install_action);
  }

  public void performAction(Activity activity) {
    FirmwareUpdate.performUpdate();
    activity.finish();
    activity.startActivity(activity.getIntent());
  }
}
