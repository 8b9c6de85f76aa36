/*
 * Plays one stream in a full-screen VideoViewPro. The URL comes from an "options" query string or
 * a plain extra. When the intent carries REAL=on, onCreate broadcasts the video-on actions and
 * writes "1" to a framebuffer sysfs node, and onPause undoes this. Once the player is prepared it
 * starts playback, hides the loading view and may report a status through Storage; an error or
 * completion finishes the activity. A later intent either switches the stream or, with no URL,
 * seeks in the current one.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tv.evtaro.client.android.R;

public class SimplePlayer extends Activity {
	/**
	 * Intent extra keys read by this activity: SEEK_TO holds whole seconds as a string, and a
	 * status is only sent when STATUS_SID is non-zero.
	 */
	public static final String STREAM_URL = "stream_url";
	public static final String SEEK_TO = "seek_to";
	public static final String STATUS_SID = "status_sid";
	public static final String STATUS_ID = "status_id";
	private static final String TAG = "SimplePlayer";
	VideoViewPro videoView;
	View loading_layout;
	private Toast currentToast;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//имитируем нажатие кнопки Pause плеера, чтобы он по возможности остановился
		sendBroadcast(new Intent("com.android.music.musicservicecommand.pause"));

		// Only the exact string "on" enables this block; a missing extra gives null, and equals
		// then returns false.
		if ("on".equals(getIntent().getStringExtra("REAL"))) {
			String ACTION_REALVIDEO_ON = "android.intent.action.REALVIDEO_ON";  
			String ACTION_VIDEOPOSITION_CHANGE = "android.intent.action.VIDEOPOSITION_CHANGE";  
			Intent intent_video_on = new Intent(ACTION_REALVIDEO_ON);
			sendBroadcast(intent_video_on);		
			Intent intent_videoposition_change = new Intent(ACTION_VIDEOPOSITION_CHANGE);
			sendBroadcast(intent_videoposition_change);		
			String filename = "/sys/class/graphics/fb0/request2XScale"; 
			FileWriter fw;
			// A failed write is rethrown unchecked, which aborts onCreate before the player is set
			// up.
			try {
				fw = new FileWriter(filename);
				fw.write("1");
				fw.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}           
			Log.d("ZZZ", "real video on");	
		}

		String url = getStreamUrl();
		Log.d(TAG, "onCreate "+url);
		// Without a URL the activity finishes before setContentView runs, so videoView and
		// loading_layout stay null.
		if (url == null) {
			Log.d(TAG, "URL is null");
			finish();
		} else {
			setContentView(R.layout.simple_player);
			loading_layout = (View) findViewById(R.id.loading);
			videoView = (VideoViewPro) findViewById(R.id.VideoView);
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					// The status is reported once preparation succeeds, just before playback
					// starts; sendStatus does nothing when no sid extra was given.
					sendStatus(true);
					Log.d("alkor", "Video is prepared. Start playing");
					videoView.start();
					loading_layout.setVisibility(View.GONE);
				}
			});

			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
					Log.d("alkor", "Media PLayer Error");
					// An extra of -61 is logged as a normal end with no toast, and any other pair
					// shows the error toast. Both paths finish the activity, and returning true
					// marks the error as handled, so MediaPlayer does not also call the completion
					// listener.
					if (extra == -61) {
						Log.d(TAG, "Play done");
					} else {
						Log.d(TAG, String.format(Locale.ROOT,"Play error: what %s,  extra %s", what, extra));
						// Cancelling the previous toast stops repeated errors from queuing several
						// messages.
						if (currentToast != null) {
							currentToast.cancel();
						}
						currentToast = Toast.makeText(SimplePlayer.this, R.string.player_error_cant_play_video, Toast.LENGTH_SHORT);
						currentToast.show();
					}
					finish();
					return true;
				}
			});

			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					Log.d(TAG, "Play done");
					finish();
				}
			});

			Log.d(TAG, "init info tv channel w URL "+url);
			// Playback begins only in onPrepared above; until then the loading layout stays
			// visible.
			videoView.setVideoPath(url);
		}
	}

	/**
	 * Reads sid and id from the current intent, each defaulting to 0, and sends the three
	 * fixed-key entries only when sid is non-zero. For example, sid=5 with no id sends id 0.
	 */
	private void sendStatus(boolean success) {
		int sid = getIntent().getIntExtra(STATUS_SID, 0);
		int id = getIntent().getIntExtra(STATUS_ID, 0);
		Log.d(TAG, "sendStatus sid="+sid);
		if (sid != 0) {
			Map<Integer, Object> parameters = new HashMap<Integer, Object>();
			parameters.put(0x20457, sid);
			parameters.put(0x20050, id);
			parameters.put(0x20092, 32768031);
			Storage.sendRemoteCommandStatus(parameters);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is installed first because getStreamUrl reads getIntent().
		Intent previous = getIntent();
		setIntent(intent);
		String url = getStreamUrl();
		if (url == null) {
			String seek = getIntent().getStringExtra(SEEK_TO); // Secs
			// The playing stream keeps its own intent, so its REAL and status extras stay.
			setIntent(previous);
			if (seek != null) {
				// Converts seconds to milliseconds, so "90" seeks to 90000. A non-numeric value
				// throws NumberFormatException, which is not caught here.
				videoView.seekTo(Integer.parseInt(seek)*1000); // ms
			}	
		} else {
			setIntent(intent);
			Log.d(TAG, "onNewIntent "+url);
			// Shows the loading view again until the new stream's onPrepared hides it.
			loading_layout.setVisibility(View.VISIBLE);
			videoView.setVideoPath(url);
		}
	}

	/**
	 * Prefixing "?" makes options parse as a query string, so "url=a%2Fb&x=1" yields the decoded
	 * "a/b". If there is no url parameter or parsing throws, it falls back to the STREAM_URL
	 * extra, and returns null when neither is present.
	 */
	private String getStreamUrl() {
		String data_url = null;
		try {
			String options = getIntent().getStringExtra("options");
			if (options != null) {
				Uri uri = Uri.parse("?"+options);
				data_url = uri.getQueryParameter("url");}
		} catch (Exception e) {
			Log.e(TAG, "Can't parse activity options", e);
		}
		if (data_url == null) {
			data_url = getIntent().getStringExtra(STREAM_URL);
		}
		return data_url;
	}

	void stop() {
		videoView.stopPlayback();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Mirrors the REAL block in onCreate: it stops playback, broadcasts the off action and
		// writes "2" instead of "1". It runs on every pause, not only when the activity finishes.
		if ("on".equals(getIntent().getStringExtra("REAL"))) {
			videoView.stopPlayback();
			String ACTION_REALVIDEO_OFF = "android.intent.action.REALVIDEO_OFF";  
			Intent intent_video_on = new Intent(ACTION_REALVIDEO_OFF);
			sendBroadcast(intent_video_on);	        
			String filename = "/sys/class/graphics/fb0/request2XScale";    	
			FileWriter fw;
			try {
				fw = new FileWriter(filename);
				fw.write("2");
				fw.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}	          	
			Log.d("ZZZ", "real video off");
		}    	
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu opens only when it has visible items, so an empty menu is never shown.
		return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Media transport keys are consumed and do nothing, so they cannot pause, stop or skip
		// this player.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// If Application.dispatchKeyEvent returns true, handling ends here; otherwise normal
		// dispatch runs, which reaches onKeyDown.
		if (Application.dispatchKeyEvent(event))
			return true;
		return super.dispatchKeyEvent(event);
	}
}
