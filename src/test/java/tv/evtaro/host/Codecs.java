package tv.evtaro.host;

import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's decoders and media player, which the host has not: Robolectric's codec
 * shadows take an H.264 decoder that passes the stream through (nothing is drawn) and an AAC
 * decoder that gives 1024 frames of 16-bit silence per access unit, so ExoPlayer reaches "ready"
 * and plays on; the audio output (AudioOutput) plays that at its sample rate, as the box's does, where
 * Robolectric's counts it played as soon as written (the player's clock would run ahead of a live
 * stream); Robolectric's MediaPlayer plays what its URL serves (it asks the server) and fails
 * on what the server refuses, as a device's player does.
 */
public class Codecs {
    public static void register() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.video.avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new CodecProfileLevel[] {level(CodecProfileLevel.AVCProfileHigh,
                                CodecProfileLevel.AVCLevel62)})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.audio.aac")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2))
                        .build())
                .build());
        ShadowMediaCodec.addDecoder("host.video.avc", new ShadowMediaCodec.CodecConfig(100_000, 100_000,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
        ShadowMediaCodec.addDecoder("host.audio.aac", new ShadowMediaCodec.CodecConfig(100_000, 100_000,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    int channels = 2;

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        in.position(in.limit());
                        out.put(new byte[1024 * 2 * channels]);
                    }
                }));
        ShadowMediaPlayer.setMediaInfoProvider(Codecs::probe);
    }

    /** What the device's MediaPlayer finds at a URL: a stream that plays on until stopped, or an error (MEDIA_ERROR_IO). */
    static ShadowMediaPlayer.MediaInfo probe(DataSource source) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(86_400_000, 100);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    (String) ReflectionHelpers.getField(source, "dataSource")).openConnection();
            connection.setRequestMethod("HEAD");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                info.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            connection.disconnect();
        } catch (IOException e) {
            info.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
        return info;
    }

    /** The box's audio output: what is written plays at the track's sample rate while it plays, and no further than written. */
    @Implements(AudioTrack.class)
    public static class AudioOutput extends ShadowAudioTrack {
        @RealObject AudioTrack track;
        long playedNs, at;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long now = System.nanoTime(), rate = track.getSampleRate();
            playedNs = Math.min(playedNs + (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ? now - at : 0),
                    super.getPlaybackHeadPosition() * 1_000_000_000L / rate);
            at = now;
            return (int) (playedNs * rate / 1_000_000_000L);
        }

        @Implementation
        @Override
        protected void play() {
            getPlaybackHeadPosition(); // what played so far, from here on at the rate
            super.play();
        }
    }

    static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel l = new CodecProfileLevel();
        l.profile = profile;
        l.level = level;
        return l;
    }
}
