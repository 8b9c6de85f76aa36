/*
 * Shows or hides an image according to alarm broadcasts, and schedules player launches for TV
 * programs and NVOD seances. The static helpers build a player intent carrying AUTO_PLAY_ACTION
 * and pass it, with a label and a start time, to AlarmsStore. Each attached view listens for
 * broadcasts whose action is AUTO_PLAY_ACTION and checks the AlarmsStore count before changing its
 * visibility.
 */
package tv.evtaro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.util.Date;

public class TvAlarmStatusView extends ImageView {
  /**
   * Visibility changes only when the ENABLED extra and the alarm count agree. Enabled with at
   * least one alarm shows the view, and disabled with zero alarms hides it. Any other case leaves
   * the view as it was, and a broadcast without the extra counts as disabled.
   */
  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean enabled = intent.getBooleanExtra(ENABLED, false);
      if (enabled) {
        if (AlarmsStore.getAlarmsCount() > 0)
          setVisibility(VISIBLE);
      } else {
        if (AlarmsStore.getAlarmsCount() == 0)
          setVisibility(INVISIBLE);
      }
    }
  };

  /**
   * Used both as the broadcast action the view listens for and as the boolean extra key that tells
   * a player to start playback on launch.
   */
  public final static String AUTO_PLAY_ACTION = "tv.evtaro.android.AUTO_PLAY";
  public final static String ENABLED = "ENABLED";
  
  /**
   * Nothing is scheduled when the program or its start time is null. The task label joins title
   * and channel, so a program "News" on channel "One" becomes "News (One)".
   */
  public static void setAlarm(Context context, Storage.TvProgram program, String channel_name, TvGuide.TVAlarmKey alarm_key)
  {
    if (program != null && program.since != null) {
      long time_to_launch = program.since.getTime();
      Log.d("alkor", "setAlarm @" + time_to_launch);
      Intent player_intent = new Intent(context, TvPlayer.class)
          .putExtra("tv channel code", program.media_content_code)
          .putExtra(AUTO_PLAY_ACTION, true)
          .putExtra("program_entity", program)
          .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      
      AlarmsStore.addScheduledTask(alarm_key, player_intent, (program.title  + " (" + channel_name + ')'), new Date(time_to_launch), AlarmsStore.AlarmType.TV_PROGRAM);
    }
  }
    
  /**
   * Seance times are in seconds, so since is scaled to milliseconds; for example, 1000 becomes
   * 1000000. A since of 0 sets no alarm. Unlike setAlarm, this intent also carries
   * FLAG_ACTIVITY_NEW_TASK.
   */
  public static void setNVODAlarm(Context context, Storage.Seance seance, String title, String seance_name, NVODSeances.NVODAlarmKey key)
  {
    if (seance != null && seance.since != 0) {
      long time_to_launch = seance.since * 1000;
      Log.d("alkor", "setAlarm @" + new Date(time_to_launch));
      Intent player_intent = new Intent(context, NVODPlayer.class);
      player_intent.putExtra("media content code", String.valueOf(seance.broadcastSchedule.media_content_code));
      player_intent.putExtra("title", title);
      player_intent.putExtra("since",seance.since);
      player_intent.putExtra("till",seance.till);
      player_intent.putExtra("seance_name", seance_name);
      player_intent.putExtra("broadcast_schedule_id", seance.broadcastSchedule.id);
      player_intent.putExtra(AUTO_PLAY_ACTION, true);
      player_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
          Intent.FLAG_ACTIVITY_NEW_TASK);
      AlarmsStore.addScheduledTask(key, player_intent, title, new Date(time_to_launch), AlarmsStore.AlarmType.NVOD_SEANCE);
    }
  }

  public TvAlarmStatusView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public TvAlarmStatusView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TvAlarmStatusView(Context context) {
    super(context);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    
    Context ctx = getContext();
    // Registration here must be paired with the unregister in onDetachedFromWindow, which runs
    // before the base detach.
    ctx.registerReceiver(broadcastReceiver, new IntentFilter(AUTO_PLAY_ACTION));
  }
  
  @Override
  protected void onDetachedFromWindow() {
    
    Context ctx = getContext();
    ctx.unregisterReceiver(broadcastReceiver);
    super.onDetachedFromWindow();
  }
}
