/*
 * The signed CAPK bundle: written and signed with an EC key, verified and parsed back; a changed
 * signature is refused; a production set drops keys without an expiry; the bundled public CAPK
 * table loads.
 */
package ng.com.gwabs.softpos.kernel.oda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

import ng.com.gwabs.softpos.kernel.afrigo.AfrigoReferenceCapks;
import ng.com.gwabs.softpos.kernel.util.Hex;

/**
 * Each test signs with a freshly generated EC key pair, and the bundled-table test needs no key.
 */
public class CapkSetTest {

    private static final LocalDate TODAY = LocalDate.of(2025, 6, 1);
    private static final byte[] OTHER_RID = Hex.decode("A000000999");

    /**
     * The private half signs the bundle; only the matching public half lets CapkSet.parseSigned
     * accept it.
     */
    private static KeyPair tmsKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * Setting bit 1022 and OR-ing in 1022 random bits gives a 1023-bit value, which toByteArray
     * writes as exactly 128 bytes, sign bit included; the exponent is 3.
     */
    private static RsaPublicKey randomKey() {
        return new RsaPublicKey(BigInteger.ONE.shiftLeft(1022)
                .or(new BigInteger(1022, new SecureRandom())).toByteArray(), new byte[] {0x03});
    }

    @Test
    public void signedBundleRoundTripsAndProductionDropsKeysWithoutExpiry() throws Exception {
        KeyPair tms = tmsKey();
        RsaPublicKey other = randomKey();
        Capk afrigo = AfrigoReferenceCapks.find(0x31, TODAY).get();
        // The other key is given an expiry, while the Afrigo reference key gets null, which the
        // production filter below depends on.
        byte[] blob = new CapkSetWriter("2025.06-1", TODAY, LocalDate.of(2026, 6, 1))
                .key(OTHER_RID, 0x05, other, LocalDate.of(2030, 12, 31))
                .key(afrigo.rid(), 0x31, afrigo.key(), null)
                .sign(tms.getPrivate());

        CapkSet set = CapkSet.parseSigned(blob, tms.getPublic(), TODAY);

        assertEquals("2025.06-1", set.version());
        // Both keys parse back, the one without an expiry included.
        assertEquals(2, set.size());
        assertArrayEquals(other.modulus(), set.find(OTHER_RID, 0x05, TODAY).get().key().modulus());
        // forProduction drops the Afrigo key, whose expiry is null, leaving 1 of the 2 keys.
        CapkSet production = set.forProduction();
        assertEquals(1, production.size());
        assertTrue(production.find(afrigo.rid(), 0x31, TODAY).isEmpty());
    }

    @Test
    public void changedSignatureIsRefused() throws Exception {
        KeyPair tms = tmsKey();
        byte[] blob = new CapkSetWriter("v1", TODAY, LocalDate.of(2026, 6, 1))
                .key(OTHER_RID, 0x05, randomKey(), null)
                .sign(tms.getPrivate());
        // One bit of the blob's last byte is flipped, so verification against the TMS public key
        // must fail.
        blob[blob.length - 1] ^= 0x01;

        OdaException e = assertThrows(OdaException.class,
                () -> CapkSet.parseSigned(blob, tms.getPublic(), TODAY));
        // The failure comes out as an OdaException coded CAPK_SET_INVALID, not as a parsed set.
        assertEquals(OdaException.Code.CAPK_SET_INVALID, e.code());
    }

    @Test
    public void bundledTableLoads() {
        // The table is loaded without any signature key, and its single entry must carry the same
        // RID, index and modulus as the Afrigo reference key at index 0x31.
        List<PublicCapks.Entry> entries = PublicCapks.load();

        assertEquals(1, entries.size());
        PublicCapks.Entry entry = entries.get(0);
        assertFalse(entry.test);
        assertEquals(LocalDate.of(2033, 1, 9), entry.expiry);
        Capk reference = AfrigoReferenceCapks.find(0x31, TODAY).get();
        assertArrayEquals(reference.rid(), entry.capk.rid());
        assertEquals(0x31, entry.capk.index());
        assertArrayEquals(reference.key().modulus(), entry.capk.key().modulus());
    }
}
