/*
 * Adapts an ExoPlayer-based Player to the AbstractVideoView interface on a SurfaceView.
 * setVideoPath must come first: it releases any earlier player, builds a new one on this view's
 * surface holder and hands it the URL. It then wraps that player in a PlayerControl, which the
 * transport methods delegate to. Player events reach the MediaPlayer-style listeners through the
 * inner listener, which passes null where a MediaPlayer is expected. The view sizes itself from
 * the aspect ratio and mode the caller sets.
 */
package tv.evtaro.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceView;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.Map;

public class VideoViewExoPlayer extends SurfaceView implements AbstractVideoView {
    private String TAG = "VideoViewExoPlayer";

    /**
     * Zero means no ratio is set, and the view keeps the size its parent offers.
     */
    private float aspect_ratio = 0f;
    /**
     * Mode 1 always fits the width; any other value lets onMeasure choose by ratio.
     */
    private int aspect_ratio_mode;
    private Player player;
    private PlayerControl playerControl;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;

    public VideoViewExoPlayer(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        // Mode 1 keeps the width and derives the height, so 1920 wide at 1.25 gives 1536 high.
        // Other modes keep the width and shrink the height for ratios above 1.77. Otherwise they
        // keep the height and derive the width, so 1080 high at 4:3 gives 1440 wide.
        if(aspect_ratio != 0f) {
            if (aspect_ratio_mode == 1)
                height = (int) ((float) width / aspect_ratio);
            else {
                if (aspect_ratio > 1.77f) {
                    height = (int) ((float) width / aspect_ratio);
                } else {
                    width = (int) ((float) height * aspect_ratio);
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Empty: keys passed to this view are ignored.
     */
    @Override
    public void setDRMSymmetricKey(int state, long index, byte[] key) {
    }

    @Override
    public void setDefaultDRMSymmetricKey(long index, byte[] current_key, byte[] next_key) {
    }

    @Override
    public void setVideoPath(String url) {
        // The previous player is released before a new one takes the same surface holder.
        if(player != null) {
            player.releasePlayer();
        }
        ExoPlayerListener exoPlayerListener = new ExoPlayerListener();
        player = new Player(getHolder(), getContext(), exoPlayerListener);
        player.playURL(url);

        // Transport methods such as start, pause and seekTo need this to have run, because
        // playerControl stays null until then.
        playerControl = new PlayerControl(player.getPlayer());
    }

    @Override
    public void setAspectRatioMode(int aspectRatioMode) {
        this.aspect_ratio_mode = aspectRatioMode;
    }

    @Override
    public void setAspectRatio(float aspectRatio) {
        this.aspect_ratio = aspectRatio;
    }

    @Override
    public void stopPlayback() {
        // The player is released but the references are kept; the next setVideoPath replaces them.
        player.releasePlayer();
    }

    @Override
    public void selectAudioTrack(int audioTrack) {
        player.setSelectedAudioTrack(audioTrack);
    }

    @Override
    public Map<Integer, String> getAudioTracks() {
        return player.getAudioTracks();
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        this.onPreparedListener = l;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        this.onErrorListener = l;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
        this.onInfoListener = onInfoListener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        this.onCompletionListener = l;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener onSeekCompleteListener) {
        this.onSeekCompleteListener = onSeekCompleteListener;
    }

    @Override
    public void start() {
        playerControl.start();
    }

    @Override
    public void pause() {
        playerControl.pause();
    }

    @Override
    public int getDuration() {
        return playerControl.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return playerControl.getCurrentPosition();
    }

    @Override
    public void seekTo(int time) {
        playerControl.seekTo(time);
    }

    @Override
    public boolean isPlaying() {
        return playerControl.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return playerControl.getBufferPercentage();
    }

    @Override
    public boolean canPause() {
        return playerControl.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return playerControl.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return playerControl.canSeekForward();
    }

    @Override
    public int getAudioSessionId() {
        return playerControl.getAudioSessionId();
    }

    public class ExoPlayerListener implements ExoPlayer.Listener {
        /**
         * Makes onPrepared fire only on the first READY state. Each setVideoPath makes a new
         * listener, so each new path reports prepared once, even when buffering later returns to
         * READY.
         */
        private boolean prepared;

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d(TAG, "Player state = " + player.getPlayerState(playbackState));

            // Completion is reported every time the player reports the ENDED state, with a null
            // MediaPlayer.
            if(playbackState == ExoPlayer.STATE_ENDED && onCompletionListener != null) {
                onCompletionListener.onCompletion(null);
            }
            if(playbackState == ExoPlayer.STATE_READY && !prepared) {
                prepared = true;
                if(onPreparedListener != null) {
                    onPreparedListener.onPrepared(null);
                }
            }
        }

        @Override
        public void onPlayWhenReadyCommitted() {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if(onErrorListener != null) {
                // Errors carry no details: the player argument is null, and both codes are -1.
                onErrorListener.onError(null, -1, -1);
            }
        }
    }
}
