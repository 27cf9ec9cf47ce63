/*
 * Recovers the issuer public key from a certificate signed under a CAPK and verifies it step by
 * step. The steps are RSA recovery, the header, format, trailer and algorithm bytes, the declared
 * lengths and whether a remainder is present, and the SHA-1 over body, remainder and exponent. It
 * then checks the issuer identifier against the PAN's leading digits, the expiry, and a revocation
 * lookup keyed by the CAPK's RID, index and certificate serial. Only after all of these pass is
 * the modulus assembled into an RsaPublicKey. checkExpiry and bcd are shared with IccCertificate,
 * and the recovered buffer is wiped on every path.
 */
package ng.com.gwabs.softpos.kernel.oda;

import java.security.MessageDigest;
import java.time.LocalDate;

import ng.com.gwabs.softpos.kernel.util.Bytes;

/**
 * EMV Book 2 — Issuer Public Key Certificate recovery: extracts the issuer's
 * public key from the {@code 90} certificate under the CAPK, fully verifying
 * the certificate along the way.
 *
 * <pre>
 *   S' = s^CA_e  mod n
 *   S'  = '6A' ‖ format '02' ‖ IssuerIdNo(4 bytes, F-padded)
 *         ‖ ExpiryMMYY(BCD) ‖ Serial(3) ‖ HashAlgo '01' ‖ PKAlgo '01'
 *         ‖ LenIP ‖ LenExp ‖ LeftIP(n-36 bytes) ‖ HashResult(20) ‖ 'BC'
 *   HashResult = SHA1( format ‖ IssuerIdNo ‖ ExpiryMMYY ‖ Serial ‖ HashAlgo
 *                ‖ PKAlgo ‖ LenIP ‖ LenExp ‖ LeftIP ‖ Remainder ‖ Exponent )
 * </pre>
 */
public final class IssuerCertificate {

    static final int RSA = 0x01;
    static final int SHA1 = 0x01;
    static final int FORMAT_ISSUER = 0x02;
    static final int HEADER = 0x6A;
    static final int TRAILER = 0xBC;

    private IssuerCertificate() {}

    /**
     * Recover and fully verify an issuer public key from a {@code 90}
     * certificate, with no issuer certificate revocation list -- delegates to
     * {@link #recover(Capk, byte[], byte[], byte[], byte[], LocalDate, CapkStore)}
     * with {@link CapkStore#EMPTY}.
     *
     * @param capk      the CAPK the certificate was signed under
     * @param cert      the issuer certificate (from chip tag {@code 90})
     * @param remainder the issuer public key remainder (chip tag {@code 92}), or
     *                  {@code null} when the key fits entirely in the certificate
     * @param exponent  the issuer exponent (chip tag {@code 9F32})
     * @param pan       the PAN as supplied by the chip (tag 5A)
     * @param today     the local (terminal) date for the expiry check
     */
    static RsaPublicKey recover(Capk capk, byte[] cert, byte[] remainder, byte[] exponent,
                                byte[] pan, LocalDate today) {
        // Runs the same checks as the seven-argument overload, with CapkStore.EMPTY passed as the
        // revocation store.
        return recover(capk, cert, remainder, exponent, pan, today, CapkStore.EMPTY);
    }

    /**
     * Recover and fully verify an issuer public key from a {@code 90}
     * certificate.
     *
     * @param capk       the CAPK the certificate was signed under
     * @param cert       the issuer certificate (from chip tag {@code 90})
     * @param remainder  the issuer public key remainder (chip tag {@code 92}), or
     *                   {@code null} when the key fits entirely in the certificate
     * @param exponent   the issuer exponent (chip tag {@code 9F32})
     * @param pan        the PAN as supplied by the chip (tag 5A, at least 4 bytes)
     * @param today      the local (terminal) date for the expiry check
     * @param revocation consulted via {@link CapkStore#isCertificateRevoked};
     *                   {@link CapkStore#EMPTY} for none
     */
    public static RsaPublicKey recover(Capk capk, byte[] cert, byte[] remainder, byte[] exponent,
                                       byte[] pan, LocalDate today, CapkStore revocation) {
        // At least 4 PAN bytes are needed because the issuer-identifier loop always reads
        // pan[0..3].
        if (cert == null || exponent == null || pan == null || pan.length < 4) {
            throw new OdaException(OdaException.Code.MISSING_DATA);
        }
        byte[] rec = EmvRsa.recover(cert, capk.key());
        try {
            int n = rec.length;
            if ((rec[0] & 0xFF) != HEADER || (rec[n - 1] & 0xFF) != TRAILER) {
                throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
            }
            if ((rec[1] & 0xFF) != FORMAT_ISSUER) {
                throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
            }
            if ((rec[11] & 0xFF) != RSA || (rec[12] & 0xFF) != SHA1) {
                throw new OdaException(OdaException.Code.UNSUPPORTED_ALGORITHM);
            }
            int lenIp = rec[13] & 0xFF;
            int lenExp = rec[14] & 0xFF;
            // The 15-byte header plus the hash and trailer leave n-36 key bytes. A 176-byte CAPK
            // gives 140, so a 176-byte issuer key needs a 36-byte remainder.
            int leftmost = n - 36;
            byte[] rest = remainder == null ? new byte[0] : remainder;
            if (lenExp != exponent.length || lenIp < 64 || lenIp > n) {
                throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
            }
            // A remainder is refused when the key fits entirely and must be exactly the missing
            // length otherwise, so no surplus bytes enter the hash.
            if (lenIp <= leftmost ? rest.length != 0
                    : rest.length != lenIp - leftmost) {
                throw new OdaException(OdaException.Code.MISSING_DATA);
            }

            MessageDigest sha1 = Capk.sha1();
            // The n-22 bytes from rec[1] cover the format byte through the last leftmost key byte
            // and stop just before the hash at n-21.
            sha1.update(rec, 1, n - 22);   // format … leftmost key bytes
            sha1.update(rest);
            sha1.update(exponent);
            byte[] hash = sha1.digest();
            byte[] expected = new byte[20];
            System.arraycopy(rec, n - 21, expected, 0, 20);
            if (!Bytes.constantTimeEquals(hash, expected)) {
                throw new OdaException(OdaException.Code.HASH_MISMATCH);
            }

            // IssuerIdNo must match the leftmost PAN digits, with trailing
            // 'F' nibbles treated as padding; a digit after padding counts as
            // a mismatch, and at least 3 digits are required. The result is
            // accumulated over all 8 nibbles without early exit.
            int mismatch = 0;
            int padding = 0;
            int digits = 0;
            // Nibble i comes from byte 2+i/2 of the certificate and byte i/2 of the PAN, taking
            // the high nibble for even i. The & 0x0F also strips the sign extension that >> gives
            // on a negative byte. For example, identifier 54 13 3F FF against PAN 54 13 39 gives
            // five digits and no mismatch, while 54 1F 33 FF sets mismatch at nibble 4.
            for (int i = 0; i < 8; i++) {
                int c = ((i & 1) == 0 ? rec[2 + i / 2] >> 4 : rec[2 + i / 2]) & 0x0F;
                int p = ((i & 1) == 0 ? pan[i / 2] >> 4 : pan[i / 2]) & 0x0F;
                int pad = c == 0x0F ? 1 : 0;
                // A digit seen after padding has started counts as a mismatch even when it equals
                // the PAN nibble.
                mismatch |= (1 - pad) & padding;
                mismatch |= (1 - pad) & ((c ^ p) != 0 ? 1 : 0);
                padding |= pad;
                digits += 1 - pad;
            }
            // Fewer than 3 digits fails, so an identifier of only F nibbles, or one with only two
            // digits, never matches.
            if (mismatch != 0 || digits < 3) {
                throw new OdaException(OdaException.Code.CERTIFICATE_MISMATCH);
            }
            // Expiry is read from rec[6..7] and the serial from rec[8..10], and expiry is checked
            // before the revocation lookup.
            checkExpiry(rec[6], rec[7], today);
            byte[] serial = {rec[8], rec[9], rec[10]};
            if (revocation.isCertificateRevoked(capk.rid(), capk.index(), serial)) {
                throw new OdaException(OdaException.Code.CERTIFICATE_REVOKED);
            }

            byte[] modulus = new byte[lenIp];
            // Key bytes start at rec[15]. Math.min stops at lenIp when the key is shorter than the
            // space; otherwise the remainder continues from offset leftmost.
            System.arraycopy(rec, 15, modulus, 0, Math.min(leftmost, lenIp));
            if (lenIp > leftmost) {
                System.arraycopy(rest, 0, modulus, leftmost, rest.length);
            }
            if ((modulus[0] & 0xFF) == 0) {
                throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
            }
            return new RsaPublicKey(modulus, exponent);
        } catch (IllegalArgumentException e) {
            // recovered key rejected by RsaPublicKey
            throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
        } finally {
            Bytes.wipe(rec);
        }
    }

    /**
     * Card expiry runs through the last day of its month. Taking the first of the month, adding
     * one month and subtracting one day gives that day, which also handles month lengths and leap
     * years. Years are read as 20YY, and a today equal to lastDay still passes because only
     * isAfter fails.
     */
    static void checkExpiry(byte mm, byte yy, LocalDate today) {
        int month = bcd(mm);
        int year = 2000 + bcd(yy);
        if (month < 1 || month > 12) {
            throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
        }
        LocalDate lastDay = LocalDate.of(year, month, 1).plusMonths(1).minusDays(1);
        if (today.isAfter(lastDay)) {
            throw new OdaException(OdaException.Code.CERTIFICATE_EXPIRED);
        }
    }

    /**
     * Decodes one packed BCD byte; for example, 0x25 gives 25, while a nibble above 9, as in 0x1A,
     * is treated as a malformed certificate.
     */
    static int bcd(byte b) {
        int hi = (b >> 4) & 0x0F;
        int lo = b & 0x0F;
        if (hi > 9 || lo > 9) {
            throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
        }
        return hi * 10 + lo;
    }

}
