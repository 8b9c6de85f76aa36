package tv.evtaro.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tv.evtaro.android.EvtaroDRM;

/**
 * A plain stand-in for the device's native libevtaro_drm, which the host has not: it loads
 * nothing, keeps the keys it is given and passes the stream through as it comes (the stand-in
 * middleware sends clear streams), asking for keys until it has one.
 */
@Implements(EvtaroDRM.class)
public class ShadowEvtaroDRM {
    static final byte[][] keys = new byte[2][];

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void setDRMSymmetricKey(int algorithm, long seed, byte[] keyData) {
        keys[algorithm & 1] = keyData;
    }

    @Implementation
    protected static void initStream() {
        keys[0] = keys[1] = null;
    }

    @Implementation
    protected static long decrypt(byte[] data, int packet_index, int flags) {
        return keys[0] != null ? EvtaroDRM.DECRYPT_OK : EvtaroDRM.DECRYPT_OK_KEYS_REQUIRED;
    }
}
