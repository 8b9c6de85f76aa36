/*
 * Static helpers for recognising set-top boxes from build properties, measuring aspect ratios,
 * converting units, escaping URLs, formatting IPv4 addresses and logging the device's decoders.
 * init must run before any helper that reads context: makeUserAgent, dpFromPx, pxFromDp and
 * bytesIntoHumanReadable.
 */
package tv.evtaro.android;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.android.exoplayer2.util.Util;

import tv.evtaro.client.android.R;

public class Utils {
	private static final String TAG = "Utils";
	static public Context context;

	static public void init(Context context) {
		Utils.context = context;
	}

	/**
	 * Auto-calculation aspect ratio
	 */
	public static float getAspectRatio(int width, int height) {
		float aspect_ratio;
		// Both 720x576 and 704x576 frames are shown at 4:3 instead of their pixel ratio, which for
		// 720x576 would be 1.25. Any other size uses width over height, so 1920x1080 gives about
		// 1.778. A height of 0 gives infinity or NaN from float division.
		if (width == 720 && height == 576 || width == 704 && height == 576)
			aspect_ratio = 4f / 3f; // hack for PAL TV
		else
			aspect_ratio = (float) width / (float) height;
		return aspect_ratio;
	}

	public static boolean isGeniatech() {
		return Build.MANUFACTURER.equals("Geniatech");
	}

	public static boolean isGeniatech4x() {
		return (Build.MANUFACTURER.equals("MBX") && Build.DEVICE
                .equals("stvm8"))
                || (Build.MANUFACTURER.equals("MBX") && Build.DEVICE
                .equals("stvm8b"));
	}

	public static boolean isVestel() {
		// Accepts the same smdkv210 device and product whether the manufacturer reads Vestel or
		// unknown.
		return (Build.MANUFACTURER.equals("Vestel")
                && Build.DEVICE.equals("smdkv210") && Build.PRODUCT
                .equals("full_smdkv210"))
                || (Build.MANUFACTURER.equals("unknown")
                && Build.DEVICE.equals("smdkv210") && Build.PRODUCT
                .equals("full_smdkv210"));
	}

	public static boolean isVideostrong() {
		return Build.MANUFACTURER.equals("Videostrong");
	}

	/**
	 * User-Agent of the player's HTTP requests: application name and version, Android release and
	 * the ExoPlayer version. Needs init to have set context.
	 */
	public static String makeUserAgent() {
		String applicationName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		return Util.getUserAgent(context, applicationName);
	}

	public static boolean useAndroidAudioTrackAPI() {
		return !isGeniatech() && !isVestel();
	}
	
	public static String getSTBmodel() {
		return Build.MODEL + " (" + Build.PRODUCT + ")";
	}

	public static void printMediaDecodersInfo() {  // to log info about all decoders
		// Every codec is gathered first, and only decoders are logged. Their numbers are positions
		// in the full list, so the numbering skips where encoders sit.
		int decoders_count = MediaCodecList.getCodecCount();
		MediaCodecInfo[] mediaCodecInfo = new MediaCodecInfo[decoders_count];
		for (int i=0; i<decoders_count; i++) {
			mediaCodecInfo[i] = MediaCodecList.getCodecInfoAt(i);
		}

		String[] name = new String[mediaCodecInfo.length];
		StringBuilder builder = new StringBuilder();
		codecs:
		for (int i = 0; i < mediaCodecInfo.length; ++i) {
			name[i] = mediaCodecInfo[i].getName();
			if (!mediaCodecInfo[i].isEncoder()) {
				String[] types = mediaCodecInfo[i].getSupportedTypes();

				// Below API 19, or for the FLAC decoder, only the raw type list is logged, without
				// asking for per-type capabilities.
				if ((Build.VERSION.SDK_INT < 19) || name[i].equals("OMX.google.flac.decoder")) {
					builder.append(String.format("%2s", (i + 1))).append(" ").append(name[i]).append(", supportedTypes: ").append(Arrays.toString(types)).append(")\n");
					continue;
				}

				// LinkedHashMap keeps the types in the order the codec reports them.
				Map<String, Boolean> supportedTypes = new LinkedHashMap<String, Boolean>();
				for (String type : types) {
					MediaCodecInfo.CodecCapabilities capabilities;
					try {
						capabilities = mediaCodecInfo[i].getCapabilitiesForType(type);
					} catch (IllegalArgumentException e) {
						// Unsupported MIME type: log the plain list of types and go on with the next codec
						e.printStackTrace();
						builder.append(String.format("%2s", (i + 1))).append(" ").append(name[i]).append(", supportedTypes: ").append(Arrays.toString(types)).append(")\n");
						continue codecs;
					}
					// Records whether the decoder can change resolution without being reconfigured
					// for this type.
					boolean isAdaptive = capabilities.isFeatureSupported("adaptive-playback");
					supportedTypes.put(type, isAdaptive);
				}

				builder.append(String.format("%2s", (i + 1))).append(" ").append(name[i]).append(", MIME-type->isAdaptive: ").append(supportedTypes).append(")\n");
			}
		}

		Log.d(TAG, "===== MEDIA DECODERS LIST =====");
		Log.d(TAG, builder.toString());
	}

	public static float dpFromPx(float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static float pxFromDp(float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static String bytesIntoHumanReadable(long bytes) {
		long kilobyte = 1024;
		long megabyte = kilobyte * 1024;
		long gigabyte = megabyte * 1024;
		long terabyte = gigabyte * 1024;

		// Each branch uses integer division, so sizes round down: 1536 gives 1 kilobyte and
		// 5,000,000 gives 4 megabytes. Negative counts match no range and fall to the last branch.
		if ((bytes >= 0) && (bytes < kilobyte))
			return bytes + " " + context.getString(R.string.unit_bytes);

		else if ((bytes >= kilobyte) && (bytes < megabyte))
			return (bytes / kilobyte) + " " + context.getString(R.string.unit_kilobytes);

		else if ((bytes >= megabyte) && (bytes < gigabyte))
			return (bytes / megabyte) + " " + context.getString(R.string.unit_megabytes);

		else if ((bytes >= gigabyte) && (bytes < terabyte))
			return (bytes / gigabyte) + " " + context.getString(R.string.unit_gigabytes);

		else if (bytes >= terabyte)
			return (bytes / terabyte) + " " + context.getString(R.string.unit_terabytes);

		else
			return bytes + " " + context.getString(R.string.unit_other_bytes);
	}

	public static URI escape(String urlStr)
	{
		URI url = null;
		// An empty string skips URL parsing and becomes an empty URI.
		if (urlStr.isEmpty()) {
			url = URI.create(urlStr);
		} else {
			try {
				// The string is split into its parts and rebuilt with the multi-argument URI
				// constructor, which quotes characters that are illegal in a URI, so a space in
				// the path becomes %20. A missing port comes back from URL as -1, which the
				// constructor treats as no port.
				URL u = new URL(urlStr);
				url = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(),
						u.getPort(), u.getPath(), u.getQuery(), u.getRef());

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// After a parse failure is logged, the raw string goes to URI.create, which throws
				// IllegalArgumentException if it still holds illegal characters.
				url = URI.create(urlStr);
			}
		}
		return url;
	}

	public static boolean isGeniatech495x() {
		return Build.MANUFACTURER.equals("Amlogic") && Build.DEVICE.equals("stvs9");
	}


	public static boolean isChannelEncrypted(Storage.TvChannel tvChannel) {
		// A channel counts as encrypted whenever it has a current DRM key, whatever that key
		// holds.
		return tvChannel.current_drm_key != null;
	}

    static public String ipv4_toString(int integer_value) {
        // The most significant byte is printed first, so 0xC0A80001 gives 192.168.0.1. The long
        // masks widen the int with sign extension, and the 0xFF000000L mask then keeps only the
        // top byte, so negative ints still print as 0 to 255 per part.
        String ip_string = Long.toString((0xFF000000L&integer_value)>>24);
        ip_string += "."+Long.toString((0xFF0000L&integer_value)>>16);
        ip_string += "."+Long.toString((0x00FF00L&integer_value)>>8);
        ip_string += "."+Long.toString(0x0000FFL&integer_value);
        return ip_string;
    }
}
