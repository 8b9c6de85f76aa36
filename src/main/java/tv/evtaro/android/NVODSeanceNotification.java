/*
 * Builds a popup message that reminds the user of an upcoming NVOD seance and, when acted on,
 * jumps straight into its playback. The constructor keeps the seance and its names, sets the
 * message body, and schedules the message shortly before the seance starts. performAction sends
 * the same extras that NVODSeances.startNVODPlayer sends, plus an auto-play flag.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import tv.evtaro.android.Storage.Seance;
import tv.evtaro.client.android.R;

class NVODSeanceNotification extends Message{
	Seance seance;
	String movieName;
	String seanceName;

	public NVODSeanceNotification(
			Seance seance,
			String movieName,
			String seanceName,
			String time_str,
			Context cx) {
		this.seance = seance;
		this.movieName = movieName;
		this.seanceName = seanceName;

		body = movieName + "<br>" +
			cx.getString(R.string.nvod_seance_notification);
		// The seance start is in seconds and the show instant is in milliseconds, so it is scaled
		// by 1000 and moved TIME_OUT earlier. For example, since 1000 gives 1,000,000 ms minus
		// TIME_OUT.
		show_instant_ms = seance.since * 1000L - TIME_OUT;
	}

	public String getActionName(Context cx){
		return cx.getString(R.string.button_switch_to);
    }

	// override
    public void performAction(final Activity mainActivity){
    	// The media content code is sent as a String, the same way NVODSeances.startNVODPlayer
    	// sends it.
    	Intent intent =
    		new Intent(mainActivity, NVODPlayer.class);
		intent.putExtra(
			NVODSeances.KEY_MEDIA_CONTENT_CODE,
			String.valueOf(seance.broadcastSchedule.media_content_code));
		intent.putExtra(NVODSeances.KEY_TITLE, movieName);
		intent.putExtra(NVODSeances.KEY_SINCE, seance.since);
		intent.putExtra(NVODSeances.KEY_TILL, seance.till);
		intent.putExtra(NVODSeanceAlarmDialog.SEANCE_NAME, seanceName);
		intent.putExtra(
			"broadcast_schedule_id", seance.broadcastSchedule.id);
		intent.putExtra("tv.evtaro.android.AUTO_PLAY", true);
		// CLEAR_TOP removes any activities stacked above an existing player instance instead of
		// adding a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// The main activity is finished first and then started again after the player, so the
		// relaunched main activity sits in the task alongside the player.
		mainActivity.finish();

		// очищаем все активити
		mainActivity.startActivity(intent);
		// запускаем старую активити - переходим на нее
		mainActivity.startActivity(mainActivity.getIntent());
    }
}
