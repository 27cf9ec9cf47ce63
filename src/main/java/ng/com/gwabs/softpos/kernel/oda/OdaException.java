/*
 * Unchecked exception for every offline data authentication and CAPK failure, carrying a code for
 * the kind of failure. The kernels catch it to mark ODA as failed, and the SDK reports the code of
 * a rejected CAPK set.
 */
package ng.com.gwabs.softpos.kernel.oda;

/** Offline data authentication or CAPK handling failed. */
public final class OdaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** The kind of failure. */
    public enum Code {
        /** A CA public key failed its checksum or is past its expiry. */
        CAPK_INVALID,
        /** A CAPK bundle is unsigned, badly signed, malformed or out of date. */
        CAPK_SET_INVALID,
        CERTIFICATE_EXPIRED,
        /** A certificate does not belong to this card (issuer id or PAN mismatch). */
        CERTIFICATE_MISMATCH,
        CERTIFICATE_REVOKED,
        HASH_MISMATCH,
        MALFORMED_SIGNATURE,
        MISSING_DATA,
        /** No CA public key for the card's RID and index. */
        NO_CAPK,
        UNSUPPORTED_ALGORITHM
    }

    private final Code code;

    public OdaException(Code code) {
        super(code.name());
        this.code = code;
    }

    public Code code() {
        return code;
    }
}
