/*
 * Declares the video view operations that playback screens call, on top of the standard
 * MediaController playback controls: loading a path, stopping, registering MediaPlayer listeners,
 * setting symmetric DRM keys, choosing an audio track and controlling the aspect ratio.
 */
package tv.evtaro.android;

import android.media.MediaPlayer;
import android.widget.MediaController;

import java.util.Map;

public interface AbstractVideoView extends MediaController.MediaPlayerControl {
	void setVideoPath(String path);

	void stopPlayback();
	
	void setOnErrorListener(MediaPlayer.OnErrorListener listener);

	void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

	void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

	void setOnInfoListener(MediaPlayer.OnInfoListener listener);

	void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener);

	void setDefaultDRMSymmetricKey(long default_key, byte[] key, byte[] iv);

	void setDRMSymmetricKey(int kid, long private_key, byte[] key);

	void selectAudioTrack(int track_index);

	/**
	 * Maps an integer to a string for each audio track; the integer is presumably the value passed
	 * to selectAudioTrack.
	 */
	Map<Integer, String> getAudioTracks();

	void setAspectRatioMode(int mode);

	void setAspectRatio(float ratio);
}
