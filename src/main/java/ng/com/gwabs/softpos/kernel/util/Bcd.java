/*
 * Packs a non-negative number into right-aligned BCD of a fixed byte width, two digits per byte
 * with leading zeros, as EMV numeric (n) data elements such as 9F02, 5F2A and 9A are sent.
 */
package ng.com.gwabs.softpos.kernel.util;

/** Packed BCD encoding. This class is pure and static. */
public final class Bcd {

    private Bcd() {}

    /**
     * Encodes {@code value} into {@code byteLen} bytes; for example 566 into 2 bytes gives 05 66
     * and 1234 into 6 bytes gives 00 00 00 00 12 34.
     *
     * @throws IllegalArgumentException if the value is negative or has more than
     *                                  {@code 2 * byteLen} digits
     */
    public static byte[] encode(long value, int byteLen) {
        if (value < 0) {
            throw new IllegalArgumentException("BCD value must not be negative");
        }
        byte[] out = new byte[byteLen];
        long rest = value;
        for (int i = byteLen - 1; i >= 0; i--) {
            int low = (int) (rest % 10);
            rest /= 10;
            int high = (int) (rest % 10);
            rest /= 10;
            out[i] = (byte) ((high << 4) | low);
        }
        if (rest != 0) {
            throw new IllegalArgumentException("Value does not fit " + byteLen + " BCD bytes");
        }
        return out;
    }
}
