/*
 * Plays up to four streams side by side in VideoViewPro views, for testing players. The stream
 * URLs come from Intent extras named STREAM_URL followed by 1 to 4. Each view logs and toasts its
 * prepared, error and completion events, and starts playing once it is prepared. onNewIntent reads
 * the same extras again for a reused instance.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import tv.evtaro.client.android.R;

public class TestPlayers extends Activity {
	public static final String STREAM_URL = "stream_url";
	VideoViewPro[] videoViews;
	private static final String TAG = "TestPlayers";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.test_players);
		videoViews = new VideoViewPro[]{
				(VideoViewPro)findViewById(R.id.VideoView),
				(VideoViewPro)findViewById(R.id.VideoView2),
				(VideoViewPro)findViewById(R.id.VideoView3),
				(VideoViewPro)findViewById(R.id.VideoView4)
		};
		
		// Runs i from 1 so it can be both the extra-name suffix and the label in messages, while
		// videoViews[i - 1] selects the view; for example, i = 2 reads "stream_url2" into
		// R.id.VideoView2.
		for(int i = 1; i <= videoViews.length; i++){
			final int index = i; 
			VideoViewPro videoView = videoViews[i - 1];

			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					String msg = "Video"+ index + " is prepared";
					Log.d(TAG, msg);
					// A duration of 0 equals Toast.LENGTH_SHORT.
					Toast.makeText(TestPlayers.this, msg, 0).show();
					videoView.start();
				}
			});
			videoView.setOnErrorListener( new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					String msg = "Video"+ index + " Error " + what + " " + extra;
					Log.d(TAG, msg);
					Toast.makeText(TestPlayers.this, msg, 0).show();
					// Returns true to report the error as handled by this listener.
					return true;
				}
			});
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {				
				@Override
				public void onCompletion(MediaPlayer mp) {
					String msg = "Video"+ index + " complete";
					Log.d(TAG, msg);
					Toast.makeText(TestPlayers.this, msg, 0).show();
				}
			});

			String url = getIntent().getStringExtra(STREAM_URL + i);
			// A missing or empty extra leaves that view without a stream.
			if (url != null && !url.isEmpty()){
				videoView.setVideoPath(url);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored Intent so that getIntent below reads the new extras. Views whose
		// extra is missing or empty keep their current stream.
		setIntent(intent);
		for(int i = 1; i <= videoViews.length; i++){
			VideoViewPro videoView = videoViews[i - 1];

			String url = getIntent().getStringExtra(STREAM_URL + i);
			if(url != null && !url.isEmpty()){
				videoView.setVideoPath(url);
			}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
	}
}
