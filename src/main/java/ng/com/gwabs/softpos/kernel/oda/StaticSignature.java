/*
 * Verifies signed static application data with the issuer key. It performs RSA recovery, checks
 * the header, format, trailer and hash algorithm bytes, and requires a run of 0xBB padding from
 * rec[5] up to the hash. It then computes SHA-1 over the recovered body followed by the static
 * data source and compares it with the embedded hash. On success it returns the two data
 * authentication code bytes, and failures are OdaExceptions.
 */
package ng.com.gwabs.softpos.kernel.oda;

import java.security.MessageDigest;
import java.util.Arrays;

import ng.com.gwabs.softpos.kernel.util.Bytes;

/**
 * EMV Book 2 — static data authentication: recovery and verification of the
 * Signed Static Application Data with the issuer public key.
 *
 * <pre>
 *   recovered = '6A' ‖ format '03' ‖ HashAlgo ‖ DataAuthCode(2)
 *               ‖ Padding(PAD='BB' …) ‖ HashResult(20 bytes) ‖ 'BC'
 *   HashResult = SHA1( recovered[1 .. n-22] ‖ static data bytes )
 * </pre>
 *
 * <p>The recovered buffer is wiped before returning.
 */
public final class StaticSignature {

    private StaticSignature() {}

    /**
     * @param issuerKey  the recovered Issuer Public Key
     * @param signature  the signed data block to verify (e.g. tag {@code 93})
     * @param staticData the static data sources, in tag-list order
     * @return the two bytes at offsets 3..4 — the data authentication code
     * @throws OdaException on any verification failure
     */
    public static byte[] verify(RsaPublicKey issuerKey, byte[] signature, StaticDataSource staticData) {
        if (issuerKey == null || signature == null || staticData == null) {
            throw new OdaException(OdaException.Code.MISSING_DATA);
        }
        byte[] rec = EmvRsa.recover(signature, issuerKey);
        try {
            int n = rec.length;
            // Recovered bytes are signed, so 0xBC needs the (byte) cast to compare as -68; 0x6A
            // and 0x03 are positive and compare directly.
            if (rec[0] != 0x6A || rec[1] != 0x03 || rec[n - 1] != (byte) 0xBC) {
                throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
            }
            if (rec[2] != 0x01) {
                throw new OdaException(OdaException.Code.UNSUPPORTED_ALGORITHM);
            }
            // padding: runs of 0xBB from index 5 up to the hash (index n-21)
            int hashStart = n - 21;
            for (int i = 5; i < hashStart; i++) {
                if (rec[i] != (byte) 0xBB) {
                    throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
                }
            }
            MessageDigest digest = Capk.sha1();
            // The hashStart-1 bytes from rec[1] cover indices 1..n-22; with n=128 that is 106
            // bytes, ending just before the hash at 107.
            digest.update(rec, 1, hashStart - 1);   // format ‖ HashAlgo ‖ data auth code ‖ padding
            staticData.feed(digest);
            // copyOfRange(hashStart, n-1) takes the 20 hash bytes just before the trailer.
            if (!MessageDigest.isEqual(digest.digest(),
                    Arrays.copyOfRange(rec, hashStart, n - 1))) {
                throw new OdaException(OdaException.Code.HASH_MISMATCH);
            }
            // The code bytes are copied out before the finally block wipes rec.
            return Arrays.copyOfRange(rec, 3, 5);
        } finally {
            Bytes.wipe(rec);
        }
    }
}
