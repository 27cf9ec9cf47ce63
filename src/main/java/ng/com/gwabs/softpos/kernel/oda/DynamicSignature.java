/*
 * Checks a card's dynamic signature. It RSA-recovers the block with the ICC key through
 * EmvRsa.recover, then checks the header, format, trailer and hash algorithm bytes, and requires
 * all PAD bytes between the ICC dynamic data and the hash. It then recomputes SHA-1 over the
 * recovered body plus the terminal's data and compares the result with the embedded hash. On
 * success it returns a copy of the ICC dynamic data. Every failure is an OdaException, and the
 * recovered buffer is wiped on all paths.
 */
package ng.com.gwabs.softpos.kernel.oda;

import java.security.MessageDigest;

import ng.com.gwabs.softpos.kernel.util.Bytes;

/**
 * EMV Book 2 — dynamic data authentication: verifies the card's Signed
 * Dynamic Application Data under the ICC public key and binds it to the
 * terminal's dynamic data.
 *
 * <pre>
 *   recovered = '6A' ‖ format '05' ‖ HashAlgo '01' ‖ Ldd ‖ ICC dynamic data(Ldd)
 *               ‖ Padding(PAD='BB' …) ‖ HashResult(20) ‖ 'BC'
 *   HashResult = SHA1( format … padding ‖ terminal dynamic data )
 * </pre>
 */
public final class DynamicSignature {

    static final int FORMAT_DYNAMIC = 0x05;
    static final int PAD = 0xBB;

    private DynamicSignature() {}

    /**
     * Verify a dynamic signature against the ICC public key.
     *
     * @param iccKey                the recovered ICC public key
     * @param sdad                  the SDAD emitted by the card
     * @param terminalDynamicData   the terminal data the hash must cover
     * @return the ICC dynamic data carried inside the signature
     * @throws OdaException         on any check failure
     */
    public static byte[] verify(RsaPublicKey iccKey, byte[] sdad, byte[] terminalDynamicData) {
        if (sdad == null || terminalDynamicData == null) {
            throw new OdaException(OdaException.Code.MISSING_DATA);
        }
        // The recovered block always has the key's byte length, which RsaPublicKey keeps at 64 or
        // more, so the fixed offsets read below are in range before any length check.
        byte[] rec = EmvRsa.recover(sdad, iccKey);
        try {
            int n = rec.length;
            if ((rec[0] & 0xFF) != 0x6A || (rec[n - 1] & 0xFF) != 0xBC || (rec[1] & 0xFF) != FORMAT_DYNAMIC) {
                throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
            }
            if ((rec[2] & 0xFF) != 0x01) {
                throw new OdaException(OdaException.Code.UNSUPPORTED_ALGORITHM);
            }
            int ll = rec[3] & 0xFF;             // ICC dynamic data length
            // Four header bytes, the 20-byte hash and the trailer take 25 bytes, so Ldd may be at
            // most n-25; for n=128, Ldd can be up to 103.
            if (ll > n - 25) {
                throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
            }
            // everything between the dynamic data and the hash must be PAD
            for (int i = ll + 4; i < n - 21; i++) {
                if ((rec[i] & 0xFF) != PAD) {
                    throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
                }
            }
            // The hash input starts at rec[1] and runs for n-22 bytes, ending just before the
            // hash. With n=128 and Ldd=30 that covers bytes 1..106, with padding at 34..106 and
            // the hash at 107..126.
            MessageDigest sha1 = Capk.sha1();
            sha1.update(rec, 1, n - 22);          // format … padding bytes
            sha1.update(terminalDynamicData);
            byte[] hash = sha1.digest();
            byte[] expected = new byte[20];
            System.arraycopy(rec, n - 21, expected, 0, 20);
            if (!Bytes.constantTimeEquals(hash, expected)) {
                throw new OdaException(OdaException.Code.HASH_MISMATCH);
            }
            // dynamic data starts at rec[4] (header: 6A, format, HashAlgo, Ldd)
            byte[] idn = new byte[ll];
            // The copy is taken before the finally block wipes rec, so the returned array is not
            // zeroed.
            System.arraycopy(rec, 4, idn, 0, ll);
            return idn;
        } finally {
            Bytes.wipe(rec);
        }
    }
}
