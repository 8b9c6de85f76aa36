package tv.evtaro.vod;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the device's decoders, which the host has not: an H.264 decoder that passes its
 * input through and an AAC decoder that gives 1024 frames of 16-bit silence per access unit, so
 * that ExoPlayer plays the stand-in's streams as far as the renderers.
 */
class Codecs {
	static void install() {
		CodecProfileLevel high = new CodecProfileLevel();
		high.profile = CodecProfileLevel.AVCProfileHigh;
		high.level = CodecProfileLevel.AVCLevel62;
		add("test.avc.decoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
				new CodecProfileLevel[] {high}, new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible},
				(in, out) -> out.put(in));
		add("test.aac.decoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2),
				new CodecProfileLevel[0], new int[0], new ShadowMediaCodec.CodecConfig.Codec() {
					int channels = 2;

					@Override
					public void onConfigured(MediaFormat format, android.view.Surface surface,
							android.media.MediaCrypto crypto, int flags) {
						channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					}

					@Override
					public void process(ByteBuffer in, ByteBuffer out) {
						in.position(in.limit());
						out.put(new byte[1024 * 2 * channels]);
					}
				});
	}

	static void add(String name, MediaFormat format, CodecProfileLevel[] levels, int[] colors,
			ShadowMediaCodec.CodecConfig.Codec codec) {
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
						.setIsEncoder(false).setProfileLevels(levels).setColorFormats(colors).build())
				.build());
		ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, codec));
	}
}
