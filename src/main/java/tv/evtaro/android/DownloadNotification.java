/*
 * A message offering an update download; its action enables the download, then finishes the
 * activity and starts it again with its own intent.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import tv.evtaro.client.android.R;

class DownloadNotification extends Message {


    public DownloadNotification(Context activity) {
        body = activity.getString(R.string.update_download_message);
        show_instant_ms = System.currentTimeMillis();
    }

    @Override
    public String getActionName(Context activity) {
        return activity.getString(R.string.update_download_action);
    }

    @Override
    public void performAction(Activity act) {
        FirmwareUpdate.setUpdateDownloadEnabled();
        act.finish();
        Intent intent = act.getIntent();
        act.startActivity(intent);
    }

}
