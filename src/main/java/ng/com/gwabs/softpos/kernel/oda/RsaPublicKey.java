/*
 * Holds a validated RSA public key. The constructor throws IllegalArgumentException for a modulus
 * outside 64..248 bytes, an exponent outside 1..3 bytes, or a zero leading byte in either, and the
 * certificate classes turn that into OdaException. Arrays are cloned on the way in and out, so
 * callers may wipe or change their copies without affecting the key.
 */
package ng.com.gwabs.softpos.kernel.oda;

/**
 * RSA public key at EMV Book 2 sizes: modulus {@code 64..248} bytes,
 * big-endian exponent 1..3 bytes, neither with a leading zero byte.
 *
 * <p>Instances are immutable after construction.
 */
public final class RsaPublicKey {

    private final byte[] modulus;
    private final byte[] exponent;

    public RsaPublicKey(byte[] modulus, byte[] exponent) {
        if (modulus == null || modulus.length < 64 || modulus.length > 248
                || (modulus[0] & 0xFF) == 0) {
            throw new IllegalArgumentException(
                    "Modulus must be 64..248 bytes with no leading zero");
        }
        if (exponent == null || exponent.length < 1 || exponent.length > 3
                || (exponent[0] & 0xFF) == 0) {
            throw new IllegalArgumentException(
                    "Exponent must be 1..3 bytes with no leading zero");
        }
        this.modulus = modulus.clone();
        this.exponent = exponent.clone();
    }

    /** Defensive copy of the big-endian modulus, most significant byte first. */
    public byte[] modulus() {
        return modulus.clone();
    }

    /** Defensive copy of the big-endian exponent, most significant byte first. */
    public byte[] exponent() {
        return exponent.clone();
    }

    /** Modulus length in bytes — equals the signature block length it verifies. */
    public int length() {
        // EmvRsa.recover compares the signature length against this value and pads its output to
        // it.
        return modulus.length;
    }

    /**
     * Only the bit size is printed; for example, a 248-byte modulus shows as 1984 bits.
     */
    @Override
    public String toString() {
        // never print key material
        return "RsaPublicKey{" + modulus.length * 8 + " bits}";
    }
}
