/*
 * Plays a scheduled NVOD showing from a multicast UDP stream on top of AbstractMoviePlayer, with
 * seeking turned off. processIntent reads the showing's since, till and schedule id before the
 * base class handles the rest. getTicket then asks Storage for the stream address and sets it on
 * the video view. Duration and progress come from the wall clock measured against since and till,
 * not from the video position.
 */
package tv.evtaro.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

import tv.evtaro.client.android.R;

public class NVODPlayer extends AbstractMoviePlayer {

	private static final String TAG = "NVODPlayer";

	static final String KEY_SINCE = "since";
	static final String KEY_TILL  = "till";
	static final String KEY_SEANCE_NAME = "seance_name";
	static final String KEY_BROADCAST_SCHEDULE_ID = "broadcast_schedule_id";

	long since;
	long till;
	String seance_name;
	long broadcastScheduleId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The rewind, play and fast-forward controls and the separator are hidden, matching the
		// no-op seek and click handlers below.
		rewind_button.setVisibility(View.GONE);
		play_button.setVisibility(View.GONE);
		fast_forward_button.setVisibility(View.GONE);
		View separator = findViewById(R.id.separator);
		separator.setVisibility(View.GONE);
	}

	@Override
	void getTicket() {
		// With is_adult_video_enable false and bit 0x100 of genre_mask set, checkAdultPassword
		// runs instead of fetching the stream.
		if (!is_adult_video_enable && (genre_mask & 0x100L) != 0) {
			checkAdultPassword();
		} else {
			Storage.getNVODMulticastAddress(broadcastScheduleId, since, new Storage.NVODMulticastAddressListener() {
				@Override
				public void onReceived(Storage.MediaStreamContent media_stream) {
					// Locale.ROOT keeps the numbers in ASCII digits; the language is the device's
					// three-letter code, and audio_stream is added only when nonzero.
					String stream_url = String.format(Locale.ROOT, "udp://%s:%d?language=%s&aspect_ratio_mode=%d",
							AbstractTvPlayer.ipv4_toString(media_stream.media_stream_ip),
							media_stream.media_stream_port,
							Locale.getDefault().getISO3Language(),
							current_aspect_ratio);
					if (audio_stream != 0)
						stream_url += "&audio_stream=" + audio_stream;
					videoView.setVideoPath(stream_url);
				}
			});
		}
	}

	@Override
	int getDuration() {
		// since and till are seconds, so a 5400-second showing returns 5400000 ms; the int cast
		// limits this to about 24 days.
		return (int)((till - since) * 1000);
	}

	@Override
	void onSeekToBegin() {
		// Do nothing
	}

	@Override
	double computeProgress(int position) {
		int duration = getDuration();
		// Elapsed wall time since the start over the duration, e.g. 2700 s into a 5400 s showing
		// gives 0.5; the position argument is unused, and the value can leave 0..1 before or after
		// the showing.
		return duration > 0 ? 1.0 * (System.currentTimeMillis() - since * 1000) / duration : 0.0;
	}

	@Override
	void onSeekToEnd() {
		// Do nothing
	}

	/**
	 * Formats milliseconds as H:MM:SS, or MM:SS under an hour; e.g. 3725000 gives 1:02:05.
	 */
	private String stringForTime(long timeMs) {
		long totalSeconds = timeMs / 1000;
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		long hours = totalSeconds / 3600;

		return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds)
				: String.format("%02d:%02d", minutes, seconds);
	}

	@Override
	void updateProgress(double progress, int position) {

		Log.d("alkor", String.format(Locale.ROOT, "updateProgress position = %d, progress = %.2f%%", position, 100.0 * progress));

		play_duration.setText(stringForTime(getDuration()));
		// Position is wall time since the start, as in computeProgress, and the bar width is that
		// fraction of the timebar width.
		play_position.setText(stringForTime(System.currentTimeMillis() - since *1000));
		ViewGroup.LayoutParams layout_params = timebar_progress.getLayoutParams();
		layout_params.width = (int)(getTimebarWidth() * progress);
		timebar_progress.setLayoutParams(layout_params);
	}

	@Override
	boolean processIntent(Intent intent) {
		since = intent.getLongExtra(KEY_SINCE, 0);
		till = intent.getLongExtra(KEY_TILL, 0);
		seance_name = intent.getStringExtra(KEY_SEANCE_NAME);
		// A missing seance name becomes empty, so the field is never null.
		if (seance_name == null)
			seance_name = "";
		broadcastScheduleId = intent.getLongExtra(KEY_BROADCAST_SCHEDULE_ID, 0);
		// The fields are set before the base class processes the intent.
		return super.processIntent(intent);
	}

	// Avoid the rewind and fastForward
	@Override
	public void onClickPlayPause(View view) {
		// Play/pause only shows the control panel instead of toggling playback.
		showPlayerControlPanel(8448);
	}

	@Override
	public void onClickRewind(View view) { /* Do nothing */ }

	@Override
	public void onClickFastForward(View view) { /* Do nothing */	}

}
