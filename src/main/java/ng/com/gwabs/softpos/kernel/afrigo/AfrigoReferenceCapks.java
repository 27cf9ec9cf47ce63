/*
 * Serves one fixed reference CAPK under the Afrigo RID. The static find filters by index and date,
 * and asStore wraps it in a CapkStore that first checks the RID. The store's two-argument lookup
 * reads the date from the system clock.
 */
package ng.com.gwabs.softpos.kernel.afrigo;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Optional;

import ng.com.gwabs.softpos.kernel.oda.Capk;
import ng.com.gwabs.softpos.kernel.oda.CapkStore;
import ng.com.gwabs.softpos.kernel.oda.RsaPublicKey;
import ng.com.gwabs.softpos.kernel.util.Hex;

/** Holds the single Afrigo reference CAPK. */
public final class AfrigoReferenceCapks {

    /** The Afrigo RID (5 bytes). */
    public static final byte[] AFRIGO_RID = Hex.decode("A000000891");

    /**
     * Shared by find's date filter and the Capk itself, so both always agree on the last valid
     * day.
     */
    private static final LocalDate EXPIRY_31 = LocalDate.of(2033, 1, 9);

    private static final Capk KEY_31 = new Capk(
            AFRIGO_RID,
            0x31,
            new RsaPublicKey(
                    Hex.decode(
                            "B43082942238950A77F6C2B430DDB44059AB8CC654237237A357851555D262F5C5C9B9F6E538DFEC43239D"
                                    + "D3CD3E7CC1A4F05447F5638F2C6049308C84A957D76C6ADC41AC94DAD1B19C499AE2D2A4D97CADED65D1"
                                    + "D1C43244C6E5BF0822A9B6CC281A2C6DDAD8F6BC70BC3609D69D15F710EFE7CC06891D6392CA97C4C3E"
                                    + "901BC488FDD8925E40602C6350A77D74E8FD5E20C32A7CAD56DFB310BF6B509C492C96DB4006C443DD9"
                                    + "E17F2925C2CE8EA399248F7B9EEA7DFCBAE738E7D589AC51D26B1981D667F6D9D73FDB951DADF8C7602"
                                    + "5B7728D23B04C8D8570B47308964CA2BA1A67B26B27EB5A0A5AC01636E5DCFCE3189D8C5B2B4B"),
                    Hex.decode("03")),
            EXPIRY_31,
            Hex.decode("6B3002793D906EE85563A456ED384F0D3D989794"));

    private AfrigoReferenceCapks() {}

    /**
     * Looks up the reference key. A key is found through <em>and including</em> its expiry date and
     * is not found strictly after it; a found key is still checked with {@link Capk#verifyUsable}.
     */
    public static Optional<Capk> find(int capkIndex, LocalDate today) {
        // Null date, any index except KEY_31's, or any day after expiry returns empty; on the
        // expiry day itself isAfter is false, so the key is still served.
        if (today == null || capkIndex != KEY_31.index() || today.isAfter(EXPIRY_31)) {
            return Optional.empty();
        }
        // Runs after the filters, so its outcome applies only to a key that passed them.
        KEY_31.verifyUsable(today);
        return Optional.of(KEY_31);
    }

    /** A {@link CapkStore} serving only the Afrigo RID, current as of today. */
    public static CapkStore asStore() {
        return new CapkStore() {
            @Override
            public Optional<Capk> find(byte[] rid, int capkIndex) {
                // The date is read on every call, so the store never keeps a stale day.
                return find(rid, capkIndex, LocalDate.now());
            }

            @Override
            public Optional<Capk> find(byte[] rid, int capkIndex, LocalDate today) {
                // RIDs are compared by content, not reference; a null or different RID returns
                // empty before the index is looked at.
                if (rid == null || !Arrays.equals(rid, AFRIGO_RID)) {
                    return Optional.empty();
                }
                // The class name is required, because an unqualified find here would resolve to
                // this anonymous store's own methods.
                return AfrigoReferenceCapks.find(capkIndex, today);
            }
        };
    }
}
