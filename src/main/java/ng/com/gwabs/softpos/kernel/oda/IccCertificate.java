/*
 * Recovers the ICC public key from its certificate under the issuer key. After RSA recovery it
 * checks the framing and algorithm bytes, the declared key and exponent lengths, and whether a
 * remainder is required. It then verifies a SHA-1 over the certificate body, remainder, exponent
 * and static data source. Only after the hash matches does it compare the PAN field and the
 * expiry, and then it joins the leftmost key bytes with the remainder into a new RsaPublicKey. Any
 * failure, including a key that RsaPublicKey rejects, surfaces as an OdaException, and the
 * recovered buffer is wiped in all cases.
 */
package ng.com.gwabs.softpos.kernel.oda;

import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Arrays;

import ng.com.gwabs.softpos.kernel.util.Bytes;

/**
 * EMV Book 2 — ICC Public Key Certificate recovery: binds the card's
 * public key to the card via the issuer's key.
 *
 * <pre>
 *   B'  = '6A' ‖ format '04' ‖ PAN(10) ‖ ExpiryMMYY ‖ SerialNo
 *         ‖ HashAlgo '01' ‖ PKAlgo '01' ‖ LenIccPK ‖ LenIccExp
 *         ‖ LeftIccPK(n-42) ‖ HashResult(20) ‖ 'BC'
 *   hash = SHA1( format … LeftIccPK ‖ Remainder ‖ ICC exponent
 *                ‖ static-data bytes )
 * </pre>
 *
 * <p>The output {@link RsaPublicKey} is the key the kernel then uses to verify
 * the card's SDAD.
 */
public final class IccCertificate {

    static final int FORMAT_ICC = 0x04;

    private IccCertificate() {}

    /**
     * Recover and fully verify an ICC public key.
     *
     * @param issuerKey the recovered Issuer Public Key
     * @param cert      the ICC Public Key Certificate (from chip tag {@code 9F46})
     * @param remainder the ICC Public Key Remainder (chip tag {@code 9F48}), or
     *                  {@code null} when the key fits in the certificate
     * @param exponent  the ICC exponent (chip tag {@code 9F47})
     * @param staticData supplies the static authentication data that binds the
     *                  certificate to the selected application; pass
     *                  {@link StaticDataSource#NONE} when there is none
     * @param pan       the PAN as supplied by the chip (tag 5A, 1..10 bytes) —
     *                  checked against the certificate's F-padded PAN field
     * @param today     the local (terminal) date for the expiry check
     * @return the recovered ICC public key (modulus = leftmost + remainder)
     * @throws OdaException         on any check failure
     */
    public static RsaPublicKey recover(
            RsaPublicKey issuerKey,
            byte[] cert,
            byte[] remainder,
            byte[] exponent,
            StaticDataSource staticData,
            byte[] pan,
            LocalDate today) {
        // The PAN must be 1..10 bytes because it is copied into a 10-byte field below.
        if (cert == null || exponent == null || pan == null || pan.length < 1 || pan.length > 10) {
            throw new OdaException(OdaException.Code.MISSING_DATA);
        }
        byte[] rec = EmvRsa.recover(cert, issuerKey);
        try {
            int n = rec.length;
            if ((rec[0] & 0xFF) != 0x6A || (rec[n - 1] & 0xFF) != 0xBC || (rec[1] & 0xFF) != FORMAT_ICC) {
                throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
            }
            if ((rec[17] & 0xFF) != IssuerCertificate.RSA || (rec[18] & 0xFF) != IssuerCertificate.SHA1) {
                throw new OdaException(OdaException.Code.UNSUPPORTED_ALGORITHM);
            }
            int lenIccPk = rec[19] & 0xFF;
            int lenIccExp = rec[20] & 0xFF;
            // The 21 header bytes, the 20-byte hash and the trailer leave n-42 key bytes in the
            // certificate; with a 128-byte issuer key that is 86.
            int leftmost = n - 42;
            byte[] rest = remainder == null ? new byte[0] : remainder;
            if (lenIccExp != exponent.length || lenIccPk < 64 || lenIccPk > n) {
                throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
            }
            // A key that fits in the certificate must come with no remainder. Otherwise the
            // remainder must supply exactly the missing bytes; for example, a 128-byte ICC key
            // under a 128-byte issuer key needs 42.
            if (lenIccPk <= leftmost ? rest.length != 0
                    : rest.length != lenIccPk - leftmost) {
                throw new OdaException(OdaException.Code.MISSING_DATA);
            }

            MessageDigest sha1 = Capk.sha1();
            sha1.update(rec, 1, n - 22);   // format … leftmost key bytes
            sha1.update(rest);
            sha1.update(exponent);
            // Static data is hashed after the exponent, and reordering these updates changes the
            // hash.
            staticData.feed(sha1);
            byte[] hash = sha1.digest();
            byte[] expected = new byte[20];
            System.arraycopy(rec, n - 21, expected, 0, 20);
            if (!Bytes.constantTimeEquals(hash, expected)) {
                throw new OdaException(OdaException.Code.HASH_MISMATCH);
            }

            // PAN bytes 2..11: F-padded PAN must match
            byte[] padded = new byte[10];
            // Trailing bytes not covered by a short PAN stay 0xFF, so an 8-byte PAN is compared
            // with a certificate field that ends in two 0xFF bytes.
            Arrays.fill(padded, (byte) 0xFF);
            System.arraycopy(pan, 0, padded, 0, pan.length);
            byte[] certPan = new byte[10];
            System.arraycopy(rec, 2, certPan, 0, 10);
            boolean panMatches = Bytes.constantTimeEquals(padded, certPan);
            Bytes.wipe(padded);
            Bytes.wipe(certPan);
            if (!panMatches) {
                throw new OdaException(OdaException.Code.CERTIFICATE_MISMATCH);
            }
            // The expiry MMYY sits at rec[12..13] and follows the month-end rule in
            // IssuerCertificate.checkExpiry.
            IssuerCertificate.checkExpiry(rec[12], rec[13], today);

            byte[] modulus = new byte[lenIccPk];
            // Math.min stops the copy at lenIccPk when the key is shorter than the space, so bytes
            // past the key are not copied. When the key is longer, the remainder fills the modulus
            // from offset leftmost onward.
            System.arraycopy(rec, 21, modulus, 0, Math.min(leftmost, lenIccPk));
            if (lenIccPk > leftmost) {
                System.arraycopy(rest, 0, modulus, leftmost, rest.length);
            }
            if ((modulus[0] & 0xFF) == 0) {
                throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
            }
            return new RsaPublicKey(modulus, exponent);
        } catch (IllegalArgumentException e) {
            throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
        } finally {
            Bytes.wipe(rec);
        }
    }
}
