/*
 * Plays one video URL taken from the launching intent, preferring the STREAM_URL extra over URL
 * and recording which one was used in useStreamUrl. processIntent puts the URL into a fresh
 * ticket, and initVoDResource builds the path handed to the video view from it. For stream URLs
 * that path also carries the device's ISO3 language, the current aspect ratio mode and, when the
 * audio track API is not used, a nonzero audio stream. onNewIntent either swaps in a new URL and
 * reloads, or, with neither URL extra, only seeks. Duration and progress come straight from the
 * video view.
 */
package tv.evtaro.android;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;
import java.util.Map;

public class SeekPlayer extends AbstractMoviePlayer {
	private static final String TAG = "SeekPlayer";

	public static final String URL = "url";
	public static final String STREAM_URL = "stream_url";
	public static final String SEEK_TO = "seek_to"; // seconds

	boolean useStreamUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initVoDResource();
	}

	@Override
	boolean processIntent(Intent intent) {
		// useStreamUrl must be settled before initVoDResource runs, because it decides whether
		// query parameters are appended; falling back to the URL extra clears it.
		useStreamUrl = true;
		String url = intent.getStringExtra(STREAM_URL);
		Log.d(TAG, "onCreate " + url);

		if(url == null){
			useStreamUrl = false;
			url = intent.getStringExtra(URL);
			if(url == null){
				Log.d(TAG, "URL is null");
				// With neither extra there is nothing to play, so the activity finishes and false
				// is returned.
				finish();
				return false;
			}
		}

		ticket = new Storage.Ticket();
		ticket.url = url;
		return true;
	}

	@Override
	void stop() {
		videoView.stopPlayback();
		// Removing both callbacks keeps pending progress updates and seek steps from running
		// against the stopped view.
		handler.removeCallbacks(progress_updater);
		handler.removeCallbacks(seeking_starter);

		seek_from	= 0;
		seek_step	= 0;
		player_state = 4098;

		setTimeBarVisibility(View.INVISIBLE);
		showPlayerControlPanel(8449);
	}

	@Override
	void setAudioStream(int audio_stream) {
		super.setAudioStream(audio_stream);
		// Here the audio choice travels in the URL, so the stream is reopened and the position
		// saved beforehand is restored afterwards.
		if (!Utils.useAndroidAudioTrackAPI()) { // reload the stream with the new audio_stream argument and restore the position
			int position = getCurrentPosition();
			initVoDResource();
			videoView.seekTo(position);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		useStreamUrl = true;
		String url = intent.getStringExtra(STREAM_URL);
		if(url == null){
			useStreamUrl = false;
			url = intent.getStringExtra(URL);
			if(url == null){
				// SEEK_TO is whole seconds, so "90" seeks to 90000 ms; a non-numeric value makes
				// parseInt throw NumberFormatException.
				String seek = intent.getStringExtra(SEEK_TO);
				if(seek != null)
					videoView.seekTo(Integer.parseInt(seek) * 1000);
				return;
			}
		}
		Log.d(TAG, "onNewIntent " + url);

		// The new URL replaces the one in the current ticket and playback restarts from it.
		ticket.url = url;
		initVoDResource();
	}

	@Override
	public void initVoDResource() {
		if (ticket == null){
			Log.e(TAG, "initVoDResource is failed - ticket is null");
			return;
		}
		ticket.status = Storage.Ticket.Status.NO_TICKET;
		String url = ticket.url;
		// stream/master.m3u8?language=kor&aspect_ratio_mode=2
		if(useStreamUrl) {
			// E.g. ticket.url "stream/master.m3u8", a Korean locale and aspect mode 2 give
			// "stream/master.m3u8?language=kor&aspect_ratio_mode=2", with "&audio_stream=1" added
			// if audio_stream is 1; Locale.ROOT keeps the number in ASCII digits.
			url = String.format(Locale.ROOT, "%s?language=%s&aspect_ratio_mode=%d",
					ticket.url,
					Locale.getDefault().getISO3Language(),
					current_aspect_ratio);
			if (!Utils.useAndroidAudioTrackAPI()) { // pass the audio_stream argument in the URL
				if (audio_stream != 0)
					url += "&audio_stream=" + audio_stream;
			}

		}
		Log.d(TAG, "initVodResource URL " + url + (ticket.current_drm_key == null ? "" : " (with drm key)"));
		// Without a current key, since 0 and a null key are passed; the next key is passed
		// whenever it exists, independently.
		videoView.setDefaultDRMSymmetricKey(ticket.current_drm_key == null ? 0 : ticket.current_drm_key.since,
				ticket.current_drm_key == null ? null : ticket.current_drm_key.key,
				ticket.next_drm_key == null ? null : ticket.next_drm_key.key);
		videoView.setVideoPath(url);
	}

	@Override
	void handleOnPrepared(MediaPlayer mp) {
		super.handleOnPrepared(mp);

		Map<Integer, String> audio_stream_names = videoView.getAudioTracks();
		Log.d(TAG, "audio streams: " + audio_stream_names);
	}

	@Override
	void getTicket() {
		// do nothing
	}

	@Override
	int getDuration() {
		return videoView.getDuration();
	}

	@Override
	void onSeekToBegin() {
		// Both ends of the seek bar just start seeking_starter at once.
		seeking_starter.run();
	}

	@Override
	void onSeekToEnd() {
		seeking_starter.run();
	}

	@Override
	double computeProgress(int current_position) {
		// compute progress fraction
		int current_duration = getDuration();
		// Zero or negative duration (not yet known) yields 0.0; e.g. 30000 of 120000 ms gives
		// 0.25.
		return current_duration > 0 ? (1.0 * current_position) / current_duration : 0.0;
	}

	private String stringForTime(long msec) {
		// E.g. 3725000 ms gives secs 3725, mins 2, hour 1, secs 5, so "1:02:05"; 65000 ms gives
		// "01:05".
		long secs = (msec / 1000);
		long mins = (secs / 60) % 60;
		long hour = (secs / 3600);
		secs %= 60;

		String str;
		if (hour > 0)
			str = String.format("%d:%02d:%02d", hour, mins, secs);
		else
			str = String.format("%02d:%02d", mins, secs);

		return str;
	}

	@Override
	void updateProgress(double progress, int current_position){
		Log.d("alkor",String.format(Locale.ROOT, "updateProgress position = %d, progress = %.2f%%",
				current_position, progress * 100));

		play_duration.setText(stringForTime(getDuration()));
		play_position.setText(stringForTime(current_position));
		ViewGroup.LayoutParams layout_params = timebar_progress.getLayoutParams();
		// The filled bar is the same fraction of the full timebar width as progress, truncated to
		// whole pixels.
		layout_params.width = (int) (getTimebarWidth() * progress);
		timebar_progress.setLayoutParams(layout_params);
	}
}
