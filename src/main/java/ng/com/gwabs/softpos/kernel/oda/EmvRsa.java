/*
 * Applies the raw RSA public operation to a certificate or signature block. The result is returned
 * as a buffer exactly as long as the key's modulus, so the certificate and signature parsers can
 * index it at fixed offsets.
 */
package ng.com.gwabs.softpos.kernel.oda;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * EMV Book 2 RSA recovery: a signature block is recovered as
 * {@code s^e mod n} and emitted as a fixed-length byte string of the key's
 * byte length.
 *
 * <p>The recovered block is returned left-padded with zeros to the key's byte
 * length, so certificate parsers can treat it as a fixed-width buffer.
 */
final class EmvRsa {

    private EmvRsa() {}

    /**
     * Apply the RSA public operation.
     *
     * @throws OdaException if {@code signature} is not exactly the key's byte
     *                      length, or is numerically {@code >= n} (which a
     *                      genuine signature block can never be)
     */
    static byte[] recover(byte[] signature, RsaPublicKey key) {
        if (signature == null || signature.length != key.length()) {
            throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
        }
        // Both values are read as unsigned big-endian, so a block with its top bit set is not
        // treated as negative.
        BigInteger n = new BigInteger(1, key.modulus());
        BigInteger s = new BigInteger(1, signature);
        if (s.compareTo(n) >= 0) {
            throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
        }
        byte[] raw = s.modPow(new BigInteger(1, key.exponent()), n).toByteArray();
        // Left-pad to fixed length; the value is < n, so any extra leading
        // byte from toByteArray() is only the sign byte and is dropped.
        byte[] result = new byte[key.length()];
        // toByteArray may return one byte more (a leading sign byte) or fewer (leading zeros
        // dropped). With a 128-byte key, 129 raw bytes are copied from raw offset 1, and 126 raw
        // bytes land at result offset 2.
        int srcStart = Math.max(0, raw.length - result.length);
        int len = raw.length - srcStart;
        System.arraycopy(raw, srcStart, result, result.length - len, len);
        Arrays.fill(raw, (byte) 0);   // transient buffer
        return result;
    }
}
