/*
 * Serves the CA public keys under the Verve RID that the bundled public CAPK table holds. No Verve
 * key is written into this class: asStore loads PublicCapks once and keeps only its rows under the
 * Verve RID, so a key reaches the Verve kernel only by being added to that table. The store's
 * two-argument lookup reads the date from the system clock.
 */
package ng.com.gwabs.softpos.kernel.verve;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import ng.com.gwabs.softpos.kernel.oda.Capk;
import ng.com.gwabs.softpos.kernel.oda.CapkStore;
import ng.com.gwabs.softpos.kernel.oda.PublicCapks;
import ng.com.gwabs.softpos.kernel.util.Hex;

/** The Verve CA public keys from the bundled table. */
public final class VerveReferenceCapks {

    /** The Verve RID (5 bytes). */
    private static final byte[] VERVE_RID = Hex.decode("A000000371");

    private VerveReferenceCapks() {}

    /**
     * A {@link CapkStore} serving only the Verve RID entries of {@link PublicCapks#load()}. A key
     * is found through and including its bundled expiry; a found key is still checked with
     * {@link Capk#verifyUsable} by the kernel.
     */
    public static CapkStore asStore() {
        List<PublicCapks.Entry> verve = new ArrayList<>();
        for (PublicCapks.Entry e : PublicCapks.load()) {
            if (Arrays.equals(e.capk.rid(), VERVE_RID)) {
                verve.add(e);
            }
        }
        return new CapkStore() {
            @Override
            public Optional<Capk> find(byte[] rid, int capkIndex) {
                return find(rid, capkIndex, LocalDate.now());
            }

            @Override
            public Optional<Capk> find(byte[] rid, int capkIndex, LocalDate today) {
                if (rid == null || today == null || !Arrays.equals(rid, VERVE_RID)) {
                    return Optional.empty();
                }
                for (PublicCapks.Entry e : verve) {
                    if (e.capk.index() == capkIndex && (e.expiry == null || !today.isAfter(e.expiry))) {
                        return Optional.of(e.capk);
                    }
                }
                return Optional.empty();
            }
        };
    }
}
