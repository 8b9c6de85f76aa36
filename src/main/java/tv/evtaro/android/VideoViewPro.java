package tv.evtaro.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * The video view of every player screen: plays through PlayerWrapper (ExoPlayer 2) and reports to
 * MediaPlayer-style listeners, passing null where a MediaPlayer would go.
 */
public class VideoViewPro extends SurfaceView implements AbstractVideoView {
    private static final String TAG = "VideoViewPro";
    /**
     * Error extras the screens check: on a UDP stream that stalls after it played, 1000 (no
     * signal), and 1001 when the picture is back.
     */
    static final int EXTRA_NO_SIGNAL = 1000;
    static final int EXTRA_SIGNAL_RESTORED = 1001;
    /**
     * Info the screens answer with the stream's DRM keys (AbstractTvPlayer, AbstractMoviePlayer).
     */
    static final int INFO_DRM_KEYS_REQUIRED = 0xDECF0001;

    private float aspect_ratio = 0f;
    private int aspect_ratio_mode;
    private PlayerWrapper player;
    private boolean is_udp;
    /**
     * prepared: onPrepared was reported for the current path (once per setVideoPath).
     * seeking: a seekTo waits for the player to be ready again to report onSeekComplete.
     * no_signal: EXTRA_NO_SIGNAL was reported and EXTRA_SIGNAL_RESTORED is due.
     * has_keys: the decryptor was given a key for the current path.
     */
    private boolean prepared;
    private boolean seeking;
    private boolean no_signal;
    /**
     * isPlaying as last seen on the main thread, for the worker threads that ask it (the
     * recording's dump threads): ExoPlayer answers on its own thread only.
     */
    private volatile boolean playing;
    private boolean has_keys;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;

    public VideoViewPro(Context context) {
        super(context);
    }

    public VideoViewPro(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Teletext comes from the device's own player (ExoPlayer decodes none): its native teletext
     * decoder, loaded at first use as EvtaroDRM loads its library.
     */
    public static int[] getTeletextPageList() {
        return TeletextDecoder.getPageList();
    }

    public static String getTeletextPageContent(int page_number) {
        return TeletextDecoder.getPageContent(page_number);
    }

    static class TeletextDecoder {
        static {
            System.loadLibrary("evtaro_teletext");
        }

        static native int[] getPageList();
        static native String getPageContent(int page_number);
    }

    /**
     * The keys in force at a point of a recording: current_key since index, next_key after it.
     */
    static class DefaultDRMSymmetricKey {
        long index;
        byte[] current_key;
        byte[] next_key;
    }

    /**
     * A ratio of 0 (auto) takes the video's own ratio once the player knows the video size. Mode
     * 1 (pan & scan) fits the width; otherwise ratios wider than 16:9 fit the width and the others
     * the height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        float ratio = aspect_ratio;
        if (ratio == 0f && player != null && player.getWidth() != 0 && player.getHeight() != 0) {
            ratio = Utils.getAspectRatio(player.getWidth(), player.getHeight());
        }
        if(ratio != 0f) {
            if (aspect_ratio_mode == 1)
                height = (int) ((float) width / ratio);
            else {
                if (ratio > 1.77f) {
                    height = (int) ((float) width / ratio);
                } else {
                    width = (int) ((float) height * ratio);
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Keys go to the stream decryptor (EvtaroDRM), as the players and CASWrapper hand them on:
     * slot 0 the current key, slot 1 the next one.
     */
    @Override
    public void setDRMSymmetricKey(int kid, long index, byte[] key) {
        EvtaroDRM.setDRMSymmetricKey(kid, index, key);
        has_keys = true;
    }

    /**
     * Called before each setVideoPath; with no current key nothing is handed on, and the player
     * asks for the keys (INFO_DRM_KEYS_REQUIRED) once the stream plays.
     */
    @Override
    public void setDefaultDRMSymmetricKey(long index, byte[] current_key, byte[] next_key) {
        has_keys = current_key != null;
        if (current_key != null) {
            EvtaroDRM.initStream();
            EvtaroDRM.setDRMSymmetricKey(0, index, current_key);
            if (next_key != null)
                EvtaroDRM.setDRMSymmetricKey(1, index, next_key);
        }
    }

    /**
     * Stops what plays and starts the new path; it plays as soon as it is ready.
     */
    @Override
    public void setVideoPath(String url) {
        Log.d(TAG, "setVideoPath " + url);
        if (player == null) {
            player = new PlayerWrapper(getContext(), getHolder(), new ExoPlayerListener(), null);
        }
        player.release();
        prepared = false;
        playing = false;
        seeking = false;
        no_signal = false;
        is_udp = url != null && url.startsWith("udp:");
        player.play(url);
    }

    @Override
    public void setAspectRatioMode(int aspectRatioMode) {
        this.aspect_ratio_mode = aspectRatioMode;
        requestLayout();
    }

    @Override
    public void setAspectRatio(float aspectRatio) {
        this.aspect_ratio = aspectRatio;
        requestLayout();
    }

    @Override
    public void stopPlayback() {
        if (player != null) {
            player.release();
        }
        prepared = false;
        playing = false;
    }

    /**
     * Audio track i of getAudioTracks, in the order the stream lists them.
     */
    @Override
    public void selectAudioTrack(int audioTrack) {
        List<Track> tracks = listAudioTracks();
        if (audioTrack >= 0 && audioTrack < tracks.size()) {
            player.setSelectedTrack(tracks.get(audioTrack));
        } else {
            Log.d(TAG, "no audio track " + audioTrack);
        }
    }

    /**
     * Audio tracks by index, each with its language as an ISO 639-2 code ("eng"; "und" when the
     * stream gives none). Empty until the player has the stream's tracks.
     */
    @Override
    public Map<Integer, String> getAudioTracks() {
        Map<Integer, String> audio_tracks = new LinkedHashMap<Integer, String>();
        List<Track> tracks = listAudioTracks();
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            // Tracks are listed only when the player has its mapped track info.
            MappingTrackSelector.MappedTrackInfo info =
                    ((DefaultTrackSelector) exoPlayer().getTrackSelector()).getCurrentMappedTrackInfo();
            Format format = info.getTrackGroups(track.getRendererIndex()).get(track.getGroupIndex()).getFormat(track.getIndex());
            audio_tracks.put(i, toISO3Language(format.language));
        }
        return audio_tracks;
    }

    private List<Track> listAudioTracks() {
        List<Track> tracks = new ArrayList<Track>();
        SimpleExoPlayer exoPlayer = exoPlayer();
        if (exoPlayer == null)
            return tracks;
        MappingTrackSelector.MappedTrackInfo info =
                ((DefaultTrackSelector) exoPlayer.getTrackSelector()).getCurrentMappedTrackInfo();
        if (info == null)
            return tracks;
        for (int renderer = 0; renderer < info.getRendererCount(); renderer++) {
            if (info.getRendererType(renderer) != C.TRACK_TYPE_AUDIO)
                continue;
            TrackGroupArray groups = info.getTrackGroups(renderer);
            for (int group = 0; group < groups.length; group++) {
                for (int index = 0; index < groups.get(group).length; index++) {
                    tracks.add(new Track(Track.Type.AUDIO, index, "", group, renderer));
                }
            }
        }
        return tracks;
    }

    private static String toISO3Language(String language) {
        if (language == null)
            return C.LANGUAGE_UNDETERMINED;
        try {
            return Locale.forLanguageTag(language).getISO3Language();
        } catch (MissingResourceException e) {
            return language;
        }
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

    private SimpleExoPlayer exoPlayer() {
        return player == null ? null : player.getPlayer();
    }

    @Override
    public void start() {
        if (exoPlayer() != null)
            exoPlayer().setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        if (exoPlayer() != null)
            exoPlayer().setPlayWhenReady(false);
    }

    /**
     * In ms; -1 while unknown (no stream, or a live one), as MediaPlayer gives.
     */
    @Override
    public int getDuration() {
        if (exoPlayer() == null || exoPlayer().getDuration() == C.TIME_UNSET)
            return -1;
        return (int) exoPlayer().getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return exoPlayer() == null ? 0 : (int) exoPlayer().getCurrentPosition();
    }

    @Override
    public void seekTo(int time) {
        if (exoPlayer() != null) {
            seeking = true;
            exoPlayer().seekTo(time);
        }
    }

    /**
     * As MediaPlayer: started and not paused, stopped or ended, also while it buffers.
     */
    @Override
    public boolean isPlaying() {
        if (Looper.myLooper() != Looper.getMainLooper())
            return playing;
        SimpleExoPlayer exoPlayer = exoPlayer();
        return prepared && exoPlayer != null && exoPlayer.getPlayWhenReady()
                && (exoPlayer.getPlaybackState() == Player.STATE_READY
                || exoPlayer.getPlaybackState() == Player.STATE_BUFFERING);
    }

    @Override
    public int getBufferPercentage() {
        return exoPlayer() == null ? 0 : exoPlayer().getBufferedPercentage();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return exoPlayer() == null ? 0 : exoPlayer().getAudioSessionId();
    }

    public class ExoPlayerListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Log.d(TAG, "Player state = " + player.getPlayerState(playbackState));

            if (playbackState == Player.STATE_READY) {
                if (!prepared) {
                    prepared = true;
                    if (onPreparedListener != null)
                        onPreparedListener.onPrepared(null);
                    if (!has_keys && onInfoListener != null)
                        onInfoListener.onInfo(null, INFO_DRM_KEYS_REQUIRED, 0);
                } else if (no_signal) {
                    no_signal = false;
                    if (onErrorListener != null)
                        onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, EXTRA_SIGNAL_RESTORED);
                }
            }
            if (playbackState == Player.STATE_BUFFERING && prepared && is_udp && !seeking && !no_signal) {
                // The multicast stopped coming: the source retries for ever, the screen says so.
                no_signal = true;
                if (onErrorListener != null)
                    onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, EXTRA_NO_SIGNAL);
            }
            if ((playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) && seeking) {
                seeking = false;
                if (onSeekCompleteListener != null)
                    onSeekCompleteListener.onSeekComplete(null);
            }
            if (playbackState == Player.STATE_ENDED && onCompletionListener != null) {
                onCompletionListener.onCompletion(null);
            }
        }

        @Override
        public void onEvents(Player p, Player.Events events) {
            playing = isPlaying();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.e(TAG, "Player error", error);
            if (onErrorListener != null) {
                onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN,
                        error.type == ExoPlaybackException.TYPE_SOURCE ? MediaPlayer.MEDIA_ERROR_IO : MediaPlayer.MEDIA_ERROR_UNKNOWN);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // An auto ratio follows the video size.
            requestLayout();
        }
    }
}
