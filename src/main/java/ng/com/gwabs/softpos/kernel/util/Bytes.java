/*
 * Static byte-array helpers shared by the kernel, the crypto code and the SDK: a best-effort wipe
 * that accepts null, a comparison whose running time does not depend on where two equal-length
 * arrays differ, a prefix test and a concatenation.
 */
package ng.com.gwabs.softpos.kernel.util;

import java.util.Arrays;

/** Byte-array helpers. This class is pure and static. */
public final class Bytes {

    private Bytes() {}

    /** Best-effort zeroization; a null array is ignored. */
    public static void wipe(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Compares two arrays without an early exit on the first differing byte. Arrays of different
     * lengths, or a null on either side, are never equal.
     */
    public static boolean constantTimeEquals(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < a.length; i++) {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }

    /** Whether {@code data} begins with all of {@code prefix}. */
    public static boolean startsWith(byte[] data, byte[] prefix) {
        if (data == null || prefix == null || data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /** A new array holding the parts one after another. */
    public static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] out = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, offset, part.length);
            offset += part.length;
        }
        return out;
    }
}
