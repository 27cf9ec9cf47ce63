/*
 * Holds one certification authority public key together with its 5-byte RID, one-byte index,
 * optional last-use date and stored SHA-1 checksum. The constructor checks only the shapes of its
 * inputs. It copies the RID and checksum arrays in, and rid() hands out a copy, so outside changes
 * cannot reach the key. checksumOf recomputes the digest from RID, index, modulus and exponent in
 * a fixed order, and verifyUsable compares that digest with the stored one before testing the
 * date. Callers build the key, then call verifyUsable with the transaction date before using the
 * key material.
 */
package ng.com.gwabs.softpos.kernel.oda;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;

import ng.com.gwabs.softpos.kernel.util.Bytes;
import ng.com.gwabs.softpos.kernel.util.Hex;

/**
 * One Certification Authority Public Key.
 *
 * <p>A CAPK is identified by the card brand's {@link #rid() RID} plus a scheme-assigned
 * {@link #index()}. Beyond the modulus and exponent it carries an optional expiry and a
 * SHA-1 checksum. The checksum covers RID + index + modulus + exponent, so it cannot be
 * copied between keys.
 *
 * <p>Constructing a key verifies nothing; whether a key is fit for use is decided by
 * {@link #verifyUsable}.
 */
public final class Capk {

    /**
     * Always exactly 5 bytes and owned by this object: the constructor clones its argument and
     * rid() returns a clone.
     */
    private final byte[] rid;
    /**
     * Kept as an int in 0..255 so it can go into the checksum and the hex id as a single unsigned
     * byte.
     */
    private final int index;
    private final RsaPublicKey key;
    /**
     * Null means the key never expires; otherwise the key is still usable on this day itself,
     * because verifyUsable rejects only days strictly after it.
     */
    private final LocalDate expiry;
    /**
     * Stored as supplied and never recomputed here; verifyUsable is the only place it is compared.
     */
    private final byte[] checksum;

    /**
     * @param rid      the 5-byte brand RID
     * @param index    the scheme's key index (byte)
     * @param key      the public key material
     * @param expiry   the last day the key may be used, or {@code null} for no expiry
     * @param checksum the 20-byte SHA-1 over RID, index, modulus and exponent
     */
    public Capk(byte[] rid, int index, RsaPublicKey key, LocalDate expiry, byte[] checksum) {
        // A checksum of the right length is accepted whatever its content; a wrong value is only
        // detected when verifyUsable runs.
        if (rid == null || rid.length != 5) {
            throw new IllegalArgumentException("RID must be 5 bytes");
        }
        if (index < 0 || index > 0xFF) {
            throw new IllegalArgumentException("Index out of range");
        }
        if (key == null) {
            throw new IllegalArgumentException("Key required");
        }
        if (checksum == null || checksum.length != 20) {
            throw new IllegalArgumentException("Checksum must be SHA-1 (20 bytes)");
        }
        // The clones keep later changes to the caller's arrays away from this key, so verifyUsable
        // sees the same bytes that were checked here.
        this.rid = rid.clone();
        this.index = index;
        this.key = key;
        this.expiry = expiry;
        this.checksum = checksum.clone();
    }

    /**
     * Computes the key digest: SHA-1 over {@code RID || index || modulus || exponent}.
     *
     * <p>Stored with the key, it lets {@link #verifyUsable} reject any byte changed since.
     */
    public static byte[] checksumOf(byte[] rid, int index, RsaPublicKey key) {
        MessageDigest sha1 = sha1();
        sha1.update(rid);
        // The index takes exactly one byte; for the constructor's range 0..255 the cast keeps the
        // whole value, e.g. 146 becomes the single byte 0x92.
        sha1.update((byte) index);
        // Modulus and exponent are fed in this order, with no length prefixes; CapkSetWriter
        // writes each bundle's checksum through this same method, so both sides agree.
        sha1.update(key.modulus());
        sha1.update(key.exponent());
        return sha1.digest();
    }

    /**
     * {@code MessageDigest} returns a fresh instance per call, which is what makes this safe
     * to use from more than one thread.
     */
    static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked so that checksumOf and verifyUsable need no throws clause.
            throw new IllegalStateException("SHA-1 unavailable", e);
        }
    }

    public byte[] rid() {
        return rid.clone();
    }

    /**
     * Package-private so that CapkSet can read the expiry in earliestExpiry and forProduction.
     */
    LocalDate expiry() {
        return expiry;
    }

    /** @return the scheme's 1-byte key index. */
    public int index() {
        return index;
    }

    /** @return the public key material. */
    public RsaPublicKey key() {
        return key;
    }

    /**
     * Decides whether the key may be trusted to verify a signature, as of {@code today}.
     *
     * @throws OdaException ({@link OdaException.Code#CAPK_INVALID}) if the checksum does not
     *                      match the key material, or the key has expired
     */
    public void verifyUsable(LocalDate today) {
        // Recomputes the digest from the current fields on every call; nothing is cached.
        if (!Bytes.constantTimeEquals(checksum, checksumOf(rid, index, key))) {
            // Constant-time comparison, so the checksum cannot be probed byte by byte.
            throw new OdaException(OdaException.Code.CAPK_INVALID);
        }
        // Example: an expiry of 2030-12-31 passes on 2030-12-31 and fails on 2031-01-01. A null
        // expiry skips this test entirely.
        if (expiry != null && today.isAfter(expiry)) {
            throw new OdaException(OdaException.Code.CAPK_INVALID);
        }
    }

    @Override
    public String toString() {
        // Prints the RID and index in the same form as CapkSet ids, e.g. index 5 appears as 05
        // after the slash; the checksum and expiry are not printed.
        return "Capk{" + Hex.encode(rid) + "/" + String.format("%02X", index) + ", " + key + "}";
    }
}
