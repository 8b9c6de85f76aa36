/*
 * Declares native functions from the evtaro_drm library that set a symmetric key, start a stream
 * and decrypt one packet at a time; decrypt's long result can be compared with the four DECRYPT_
 * constants.
 */
package tv.evtaro.android;

public class EvtaroDRM {
	public static final long DECRYPT_FAIL                  = 0;
	public static final long DECRYPT_FAIL_KEYS_REQUIRED    = 1;
	public static final long DECRYPT_OK                    = 2;
	public static final long DECRYPT_OK_KEYS_REQUIRED      = 3;

	// Loads the 'evtaro_drm' native library when the class is initialized.
	static {
		System.loadLibrary("evtaro_drm");
	}

	public static native void setDRMSymmetricKey(int algorithm, long seed, byte[] keyData);
	public static native void initStream();
	public static native long decrypt(byte[] data, int packet_index, int flags);
}
