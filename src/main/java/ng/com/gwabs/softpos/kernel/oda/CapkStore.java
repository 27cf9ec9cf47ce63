/*
 * Defines the lookup the ODA code uses to fetch a CA key by RID and index and to ask whether an
 * issuer certificate is revoked. Implementations must supply only the two-argument find, which is
 * why EMPTY can be a lambda.
 */
package ng.com.gwabs.softpos.kernel.oda;

import java.time.LocalDate;
import java.util.Optional;

/**
 * Lookup for CAPK material used by ODA.
 *
 * <p>{@link #find(byte[], int, LocalDate)} looks a key up as of a given date; by default it
 * ignores the date and delegates to {@link #find(byte[], int)}.
 */
public interface CapkStore {

    /** A store that holds no keys. */
    CapkStore EMPTY = (rid, index) -> Optional.empty();

    /** @return the key for {@code (rid, index)}, or empty if unknown or unusable on {@code today}. */
    default Optional<Capk> find(byte[] rid, int index, LocalDate today) {
        // The default ignores today; CapkSet overrides it to apply its notAfter.
        return find(rid, index);
    }

    /** @return the key for {@code (rid, index)}, or empty if unknown. */
    Optional<Capk> find(byte[] rid, int index);

    /**
     * Whether the issuer certificate with this serial, under the CA key {@code (rid, index)},
     * has been revoked.
     *
     * <p>{@code false} means "not revoked"; a store with no revocation data answers
     * {@code false} for everything.
     *
     * @param certificateSerial the issuer certificate's serial number, the lookup key
     */
    default boolean isCertificateRevoked(byte[] rid, int index, byte[] certificateSerial) {
        // Answers false for any input, nulls included, whereas CapkSet answers true for a
        // malformed serial.
        return false;
    }
}
