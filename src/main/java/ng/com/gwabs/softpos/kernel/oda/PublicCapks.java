/*
 * Loads the bundled CAPK table from a classpath TSV resource, validates each row into a Capk
 * wrapped in an Entry, and lets callers copy chosen keys into a CapkSetWriter. load reads and
 * parses the resource again on every call and fails the whole load on the first bad row. addTo
 * picks either test or production keys and drops those past their bundled expiry.
 * addPilotReferenceTo adds one specific non-test key, identified by RID, index and checksum, with
 * PILOT_MC06_EXPIRY as its expiry.
 */
package ng.com.gwabs.softpos.kernel.oda;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ng.com.gwabs.softpos.kernel.util.Hex;

/**
 * The bundled public certificate authority keys used for offline data
 * authentication.
 *
 * <p>Loaded from {@code /capk/public-capks.tsv} (one row per key, marked
 * production or test). These are PUBLIC keys.
 */
public final class PublicCapks {

    private PublicCapks() {}

    /**
     * Expiry applied to the pilot reference key: RID {@code A000000004},
     * index {@code 06}, matched by its exact checksum. After this date it is
     * no longer added.
     */
    static final LocalDate PILOT_MC06_EXPIRY = LocalDate.of(2049, 12, 31);
    private static final String PILOT_MC06_CHECKSUM =
            "F910A1504D5FFB793D94F3B500765E1ABCAD72D9";

    /**
     * Matches on index 0x06, the RID's hex string, and the checksum computed over RID, index and
     * key, so a different key under the same RID and index does not match.
     */
    static boolean isReferenceMastercard06(Capk k) {
        return k.index() == 0x06
                && "A000000004".equals(Hex.encode(k.rid()))
                && PILOT_MC06_CHECKSUM.equals(Hex.encode(
                        Capk.checksumOf(k.rid(), k.index(), k.key())));
    }

    /**
     * Append the pilot reference key (first matching non-test entry) to a set
     * being built, unless {@code today} is past {@link #PILOT_MC06_EXPIRY}.
     *
     * @return the same writer (chainable)
     */
    public static CapkSetWriter addPilotReferenceTo(CapkSetWriter writer, LocalDate today) {
        // Past the cutoff the writer comes back unchanged; on the cutoff day itself the key is
        // still added, because only isAfter is tested.
        if (today.isAfter(PILOT_MC06_EXPIRY)) {
            return writer;            // expired
        }
        // Only the first non-test match is written, and if none exists the writer is returned
        // unchanged.
        for (Entry e : load()) {
            if (!e.test && isReferenceMastercard06(e.capk)) {
                writer.key(e.capk.rid(), e.capk.index(), e.capk.key(), PILOT_MC06_EXPIRY);
                return writer;
            }
        }
        return writer;
    }

    /**
     * One loaded CAPK with its bundled metadata.
     */
    public static final class Entry {
        /** The key itself (expiry already parsed onto it). */
        public final Capk capk;
        /** {@code true} for test keys. */
        public final boolean test;
        /** Bundled expiry; {@code null} when the row has none. */
        public final LocalDate expiry;
        /** Source label from the last column of the row. */
        public final String source;

        Entry(Capk capk, boolean test, LocalDate expiry, String source) {
            this.capk = capk;
            this.test = test;
            this.expiry = expiry;
            this.source = source;
        }
    }

    /** Load and structurally validate every bundled CAPK (fail-fast). */
    public static List<Entry> load() {
        // A missing resource or a read error becomes IllegalStateException, and try-with-resources
        // closes the stream.
        try (InputStream in = PublicCapks.class.getResourceAsStream("/capk/public-capks.tsv")) {
            if (in == null) {
                throw new IllegalStateException("public-capks.tsv missing");
            }
            return parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII)));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read public-capks.tsv", e);
        }
    }

    // columns: RID, index, exponent, modulus, checksum, production|test, expiry (yyyyMMdd or empty), source
    static List<Entry> parse(BufferedReader reader) throws IOException {
        List<Entry> out = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // String.split drops trailing empty fields, so an empty last column gives fewer than 8
            // fields and the row is rejected. An empty expiry column is kept because the source
            // column follows it.
            String[] f = line.split("\t");
            if (f.length != 8
                    || !("production".equals(f[5]) || "test".equals(f[5]))
                    || !f[6].isEmpty() && !f[6].matches("[0-9]{8}")) {
                throw new IllegalStateException("Malformed public-capks.tsv row");
            }
            byte[] rid = Hex.decode(f[0]);
            // The index column is parsed as hexadecimal, and the exponent comes from column 2
            // while the modulus comes from column 3.
            int index = Integer.parseInt(f[1], 16);
            byte[] modulus = Hex.decode(f[3]);
            byte[] exponent = Hex.decode(f[2]);
            // The yyyyMMdd expiry is split into year, month and day. LocalDate.of throws
            // DateTimeException for an impossible month or day, and that exception propagates out
            // of load.
            LocalDate expiry = f[6].isEmpty() ? null :
                    LocalDate.of(Integer.parseInt(f[6].substring(0, 4)),
                            Integer.parseInt(f[6].substring(4, 6)),
                            Integer.parseInt(f[6].substring(6, 8)));
            Capk capk = new Capk(rid, index, new RsaPublicKey(modulus, exponent), expiry, Hex.decode(f[4]));
            // LocalDate.MIN, the earliest LocalDate, is passed rather than today. Any exception
            // from verifyUsable ends parsing for the whole file.
            capk.verifyUsable(LocalDate.MIN);
            out.add(new Entry(capk, "test".equals(f[5]), expiry, f[7]));
        }
        // The list is unmodifiable, but each call returns a freshly parsed one.
        return Collections.unmodifiableList(out);
    }

    /**
     * Append bundled CAPKs to a {@link CapkSetWriter}.
     *
     * @param writer    builder to append to
     * @param testKeys  {@code true} for test keys only, {@code false} for
     *                  production keys only (production keys without a bundled
     *                  expiry are excluded)
     * @param today     entries past their bundled expiry are excluded
     * @return the same writer (chainable)
     */
    public static CapkSetWriter addTo(CapkSetWriter writer, boolean testKeys, LocalDate today) {
        for (Entry e : load()) {
            if (e.test != testKeys) {
                continue;
            }
            // Production keys are written only when their row carries an expiry. Test keys may
            // have none, and are then never filtered by date.
            if (!testKeys && e.expiry == null) {
                continue;             // production key with no bundled expiry — never ships
            }
            if (e.expiry != null && today.isAfter(e.expiry)) {
                continue;             // key past its bundled expiry
            }
            writer.key(e.capk.rid(), e.capk.index(), e.capk.key(), e.expiry);
        }
        return writer;
    }
}
