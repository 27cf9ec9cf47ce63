/*
 * Issuer and ICC public key certificate recovery over a chain built in the test: a CA key signs
 * an issuer certificate, the issuer key signs an ICC certificate over static data, both in the
 * EMV Book 2 layout with key remainders.
 */
package ng.com.gwabs.softpos.kernel.oda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;

import ng.com.gwabs.softpos.kernel.util.Hex;

/**
 * The test builds its own CA, issuer and ICC RSA keys, signs certificates with them, and checks
 * that recovery returns the exact moduli it signed.
 */
public class CertificateRecoveryTest {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final BigInteger E = BigInteger.valueOf(3);
    private static final byte[] EXPONENT = {0x03};
    private static final byte[] PAN = Hex.decode("5413330089010434");
    private static final byte[] RID = Hex.decode("A000000999");
    private static final LocalDate TODAY = LocalDate.of(2025, 6, 1);
    private static final byte[] STATIC_DATA = Hex.decode("5A0854133300890104345F24033012318200");

    /** An RSA key of exactly {@code bytes} bytes with public exponent 3. */
    private static final class Rsa {
        final BigInteger n;
        final BigInteger d;
        final int bytes;

        /**
         * Two primes of bytes*4 bits give a modulus of about bytes*8 bits; the loop retries until
         * it is exactly that long and phi is coprime to 3, because otherwise E.modInverse(phi) has
         * no answer. For example, new Rsa(128) draws two 512-bit primes for a 1024-bit modulus.
         */
        Rsa(int bytes) {
            BigInteger p;
            BigInteger q;
            BigInteger phi;
            do {
                p = BigInteger.probablePrime(bytes * 4, RANDOM);
                q = BigInteger.probablePrime(bytes * 4, RANDOM);
                phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
            } while (p.multiply(q).bitLength() != bytes * 8 || !phi.gcd(E).equals(BigInteger.ONE));
            this.n = p.multiply(q);
            this.d = E.modInverse(phi);
            this.bytes = bytes;
        }

        byte[] modulus() {
            return fixed(n, bytes);
        }

        /**
         * Raw RSA with no padding; the block must be below n, which holds because a block starting
         * 0x6A is less than a modulus of full length, whose top byte is at least 0x80.
         */
        byte[] sign(byte[] block) {
            return fixed(new BigInteger(1, block).modPow(d, n), bytes);
        }
    }

    /**
     * Right-aligns v in length bytes, either dropping the leading sign byte toByteArray can add
     * (129 bytes down to 128) or zero-filling a shorter value on the left.
     */
    private static byte[] fixed(BigInteger v, int length) {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, out, length - copy, copy);
        return out;
    }

    /**
     * Signs {@code 6A ‖ header ‖ leftmost key bytes ‖ SHA-1 ‖ BC} with {@code signer}, the hash
     * covering header, leftmost bytes, remainder, exponent and {@code hashedExtra}.
     */
    private static byte[] certificate(Rsa signer, byte[] header, byte[] key, int leftmost,
            byte[] hashedExtra) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(header);
        byte[] left = Arrays.copyOf(key, Math.min(key.length, leftmost));
        body.write(left);
        // When the key is shorter than the leftmost field, the field is filled with BB, and the
        // filled bytes are hashed too.
        for (int i = left.length; i < leftmost; i++) {
            body.write(0xBB);
        }
        // The hash covers the body, remainder, exponent and extra data, but not the 6A and BC
        // framing bytes.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(body.toByteArray());
        sha1.update(remainder(key, leftmost));
        sha1.update(EXPONENT);
        sha1.update(hashedExtra);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(0x6A);
        block.write(body.toByteArray());
        block.write(sha1.digest());
        block.write(0xBC);
        return signer.sign(block.toByteArray());
    }

    private static byte[] remainder(byte[] key, int leftmost) {
        return key.length > leftmost ? Arrays.copyOfRange(key, leftmost, key.length) : new byte[0];
    }

    @Test
    public void issuerAndIccKeysAreRecoveredAndAnExpiredCertificateIsRefused() throws Exception {
        Rsa ca = new Rsa(128);
        Rsa issuer = new Rsa(128);
        Rsa icc = new Rsa(96);
        RsaPublicKey caKey = new RsaPublicKey(ca.modulus(), EXPONENT);
        // The CAPK has index 0x92 and no expiry, and its checksum is computed by Capk.checksumOf
        // over the same RID, index and key.
        Capk capk = new Capk(RID, 0x92, caKey, null, Capk.checksumOf(RID, 0x92, caKey));

        // Issuer id 541333, expiry 12/30, serial 000001, SHA-1, RSA, key and exponent lengths.
        byte[] issuerHeader = Hex.decode("02541333FF1230000001010180" + "01");
        // 92 = 128 - (1 framing byte + 14 header bytes + 20 hash bytes + 1 trailer byte), so the
        // block is exactly the CA modulus length; the remaining 36 issuer key bytes travel as the
        // remainder.
        byte[] issuerCert = certificate(ca, issuerHeader, issuer.modulus(), 128 - 36, new byte[0]);
        byte[] issuerRemainder = remainder(issuer.modulus(), 128 - 36);
        RsaPublicKey issuerKey = IssuerCertificate.recover(capk, issuerCert, issuerRemainder,
                EXPONENT, PAN, TODAY, CapkStore.EMPTY);
        assertArrayEquals(issuer.modulus(), issuerKey.modulus());

        // PAN padded to 10 bytes, expiry 12/30, serial, SHA-1, RSA, key length 0x60, exponent length.
        byte[] iccHeader = Hex.decode("04" + "5413330089010434FFFF" + "1230000001010160" + "01");
        // Here 42 = 1 + 20 header bytes + 20 hash bytes + 1, leaving 86 of the 96 ICC key bytes in
        // the certificate and 10 in the remainder; STATIC_DATA joins the hash.
        byte[] iccCert = certificate(issuer, iccHeader, icc.modulus(), 128 - 42, STATIC_DATA);
        byte[] iccRemainder = remainder(icc.modulus(), 128 - 42);
        // The lambda feeds STATIC_DATA into the recovery's digest, the same bytes certificate()
        // hashed as hashedExtra, so the hashes match.
        RsaPublicKey iccKey = IccCertificate.recover(issuerKey, iccCert, iccRemainder, EXPONENT,
                digest -> digest.update(STATIC_DATA), PAN, TODAY);
        assertArrayEquals(icc.modulus(), iccKey.modulus());

        // The same certificate checked on 2031-01-01, after its 12/30 expiry, must be refused as
        // expired.
        OdaException expired = assertThrows(OdaException.class, () -> IccCertificate.recover(
                issuerKey, iccCert, iccRemainder, EXPONENT, digest -> digest.update(STATIC_DATA), PAN,
                LocalDate.of(2031, 1, 1)));
        assertEquals(OdaException.Code.CERTIFICATE_EXPIRED, expired.code());
    }
}
