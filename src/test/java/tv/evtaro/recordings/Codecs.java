package tv.evtaro.recordings;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the box's hardware decoders, which the host has not: an H.264 decoder that passes
 * the data through (nothing is drawn) and an AAC decoder that gives 1024 frames of 16-bit silence
 * for each input, registered with Robolectric's MediaCodec shadows so that ExoPlayer plays.
 */
class Codecs {
    static void install() {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        CodecProfileLevel high = new CodecProfileLevel();
        high.profile = CodecProfileLevel.AVCProfileHigh;
        high.level = CodecProfileLevel.AVCLevel62;
        add("host.avc.decoder", CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(false)
                .setProfileLevels(new CodecProfileLevel[] {high})
                .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build(),
                (in, out) -> out.put(in));
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        add("host.aac.decoder", CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(false).build(),
                (in, out) -> {
                    in.position(in.limit());
                    out.put(new byte[Math.min(out.remaining(), 1024 * 2)]);
                });
    }

    static void add(String name, CodecCapabilities capabilities, ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaCodecInfo info = MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(capabilities).build();
        ShadowMediaCodecList.addCodec(info);
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, codec));
    }
}
