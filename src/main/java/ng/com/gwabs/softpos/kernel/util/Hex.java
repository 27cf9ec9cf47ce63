/*
 * Converts between bytes and hexadecimal text. encode always writes upper-case digits, which the
 * CAPK ids and the kernel diagnostic codes rely on; decode accepts either case and turns an empty
 * string into an empty array.
 */
package ng.com.gwabs.softpos.kernel.util;

/** Hexadecimal encoding. This class is pure and static. */
public final class Hex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {}

    /** Upper-case hex of the whole array. */
    public static String encode(byte[] data) {
        return encode(data, 0, data.length);
    }

    /** Upper-case hex of {@code length} bytes starting at {@code offset}. */
    public static String encode(byte[] data, int offset, int length) {
        if (offset < 0 || length < 0 || offset > data.length - length) {
            throw new IndexOutOfBoundsException("Range outside input");
        }
        char[] out = new char[length * 2];
        for (int i = 0; i < length; i++) {
            int b = data[offset + i] & 0xFF;
            out[2 * i] = DIGITS[b >>> 4];
            out[2 * i + 1] = DIGITS[b & 0x0F];
        }
        return new String(out);
    }

    /**
     * Decodes an even number of hex digits of either case; "" gives an empty array.
     *
     * @throws IllegalArgumentException on an odd length or a non-hex character
     */
    public static byte[] decode(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string must have an even length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Invalid hex character");
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
