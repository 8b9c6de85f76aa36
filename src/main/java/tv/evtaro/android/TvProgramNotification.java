/*
 * Builds a notification message for an upcoming program; its action switches playback to that
 * program's channel.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import tv.evtaro.client.android.R;

class TvProgramNotification extends Message {
  String tv_channel_code;

  public TvProgramNotification(Storage.TvProgram program, Storage.TvChannel channel, String time_str) {
    tv_channel_code = program.media_content_code;
    body = time_str + "   " + channel.name + "\n\n" + program.title;
    // The message is due TIME_OUT milliseconds before the program start time.
    show_instant_ms = program.since.getTime() - TIME_OUT;
  }
  
  @Override
  public String getActionName(Context context) {
    return context.getString(R.string.button_switch_to);
  }
  
  @Override
  public void performAction(Activity context) {
    Intent intent = new Intent(context, TvPlayer.class)
        .putExtra("tv channel code", tv_channel_code)
        .putExtra(TvAlarmStatusView.AUTO_PLAY_ACTION, true)
        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The current activity is finished, the player is started with auto play, and then the current
    // activity's own intent is started again.
    context.finish();
    context.startActivity(intent);
    context.startActivity(context.getIntent());
  }
}
