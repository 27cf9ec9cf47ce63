/*
 * Turns a signed TLV bundle into an immutable table of CA keys, keyed by RID hex plus a two-digit
 * hex index, together with a set of revoked issuer certificate ids. parseSigned splits the blob
 * into the set and its signature and checks an ECDSA signature over the raw set bytes. Only after
 * that does it pass the same byte range to parseUnsigned. parseUnsigned walks each child,
 * validates every key through key() and every revocation through revokedCertificate(), and rejects
 * the whole bundle on any unexpected tag or malformed value. find, isCertificateRevoked and
 * validOn also honour the bundle's notAfter date, and forProduction builds a filtered copy that
 * shares the header and revocations.
 */
package ng.com.gwabs.softpos.kernel.oda;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ng.com.gwabs.softpos.kernel.tlv.Tlv;
import ng.com.gwabs.softpos.kernel.tlv.TlvParseException;
import ng.com.gwabs.softpos.kernel.tlv.TlvParser;
import ng.com.gwabs.softpos.kernel.util.Hex;

/**
 * Versioned CAPK bundle delivered from the Transaction Management System.
 *
 * <p>Card schemes publish CAPKs by brand RID and 1-byte index. The bundle is signed, parsed
 * into one immutable set of keys and a list of revoked issuer certificates.
 */
public final class CapkSet implements CapkStore {

    /**
     * These tag numbers are shared with CapkSetWriter; the writer and this parser must agree on
     * every value below.
     */
    public static final int TAG_SET = 0xE1;
    public static final int TAG_KEY = 0xE2;
    public static final int TAG_REVOKED_CERT = 0xE3;
    public static final int TAG_VERSION = 0xDF01;
    public static final int TAG_GENERATED = 0xDF02;
    public static final int TAG_NOT_AFTER = 0xDF03;
    public static final int TAG_KEY_EXPIRY = 0xDF06;
    public static final int TAG_MODULUS = 0xDF04;
    public static final int TAG_EXPONENT = 0xDF05;
    public static final int TAG_CHECKSUM = 0xDF07;
    public static final int TAG_REVOKED = 0xDF08;
    public static final int TAG_SERIAL = 0xDF09;
    public static final int TAG_SIGNATURE = 0xDF0A;
    public static final int TAG_RID = 0x9F06;
    public static final int TAG_INDEX = 0x8F;

    /**
     * Counts distinct key ids, revoked ones included, during parsing.
     */
    public static final int MAX_KEYS = 256;

    private final String version;
    private final LocalDate generated;
    private final LocalDate notAfter;
    /**
     * Keyed by id(): the five RID bytes in hex, a slash, then the index as two hex digits. Revoked
     * and excluded entries are absent.
     */
    private final Map<String, Capk> keys;
    /**
     * Each entry is the key id, a slash and the 3-byte serial in hex, built by revokedCertificate
     * and matched by isCertificateRevoked.
     */
    private final Set<String> revokedCertificates;

    private CapkSet(String version, LocalDate generated, LocalDate notAfter,
                    Map<String, Capk> keys, Set<String> revokedCertificates) {
        this.version = version;
        this.generated = generated;
        this.notAfter = notAfter;
        // Wrapped read-only; forProduction copies into a new map instead of changing this one.
        this.keys = Collections.unmodifiableMap(keys);
        this.revokedCertificates = Collections.unmodifiableSet(revokedCertificates);
    }

    /**
     * Verifies and parses a signed CAPK bundle.
     *
     * @param blob TLV sequence containing tag 0xE1 and tag 0xDF0A
     */
    public static CapkSet parseSigned(byte[] blob, PublicKey tmsKey, LocalDate today) {
        // A missing argument gives the same code as a bad signature, so callers see only one kind
        // of failure.
        if (blob == null || tmsKey == null || today == null) {
            throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
        }
        try {
            // Each range is {tag, start, end} in blob offsets, headers included. The blob must
            // hold exactly the set followed by the signature, with nothing before, between or
            // after them.
            List<int[]> top = topLevelRanges(blob);
            if (top.size() != 2
                    || top.get(0)[0] != TAG_SET
                    || top.get(1)[0] != TAG_SIGNATURE) {
                throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
            }
            int[] set = top.get(0);
            int[] sig = top.get(1);
            // The range includes the signature's own tag and length, so parsing it gives one TLV
            // whose value is the raw signature bytes.
            List<Tlv> sigTlv = TlvParser.parse(blob, sig[1], sig[2] - sig[1]);
            byte[] signature = sigTlv.get(0).value();

            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(tmsKey);
            // Verifies the exact encoded set TLV, header included, which is the whole encode()
            // output that CapkSetWriter.sign signs. No content of the set is read before this
            // check succeeds.
            verifier.update(blob, set[1], set[2] - set[1]);
            if (!verifier.verify(signature)) {
                throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
            }
            // Parsing of the set's contents starts only after the signature check and reads
            // exactly the byte range that was verified.
            return parseUnsigned(blob, set[1], set[2] - set[1], today);
        } catch (GeneralSecurityException | TlvParseException | IllegalArgumentException e) {
            throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
        }
    }

    /**
     * Package-private path that skips the signature check. It expects the range to hold exactly
     * one set TLV and nothing else.
     */
    static CapkSet parseUnsigned(byte[] data, int offset, int length, LocalDate today) {
        List<Tlv> parsed = TlvParser.parse(data, offset, length);
        if (parsed.size() != 1 || parsed.get(0).tag() != TAG_SET) {
            throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
        }
        String version = null;
        LocalDate generated = null;
        LocalDate notAfter = null;
        Map<String, Capk> keys = new HashMap<>();
        Set<String> revoked = new HashSet<>();

        // Records every id seen, including revoked entries that never reach keys, for the
        // duplicate and size checks below.
        Set<String> seenKeyIds = new HashSet<>();
        for (Tlv t : parsed.get(0).children()) {
            switch (t.tag()) {
                case TAG_VERSION -> {
                    // Decoded as US-ASCII, then matched against a pattern of 1..32 letters,
                    // digits, dots, underscores or hyphens. Non-ASCII bytes decode to replacement
                    // characters and fail the match.
                    version = new String(t.value(), StandardCharsets.US_ASCII);
                    if (!version.matches("[0-9A-Za-z._-]{1,32}")) {
                        throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
                    }
                }
                // Both dates use the 3-byte BCD YYMMDD form decoded by date().
                case TAG_GENERATED -> generated = date(t.value());
                case TAG_NOT_AFTER -> notAfter = date(t.value());
                case TAG_KEY -> {
                    // One-element array used as an out-parameter, so key() can report the id even
                    // when it returns null.
                    String[] keyId = new String[1];
                    Capk k = key(t, keyId);
                    // Duplicate IDs are ambiguous and must not silently replace one another;
                    // revoked IDs stay tracked too, so a later duplicate cannot revive them.
                    if (!seenKeyIds.add(keyId[0]) || seenKeyIds.size() > MAX_KEYS) {
                        // Example: once 256 distinct ids have been accepted, a 257th raises the
                        // size to 257 and rejects the bundle.
                        throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
                    }
                    // A null from key() means the entry is revoked or excluded: its id stays in
                    // seenKeyIds, but no key is stored.
                    if (k != null) keys.put(keyId[0], k);
                }
                // A repeated revocation entry adds the same string again and so has no further
                // effect.
                case TAG_REVOKED_CERT -> revoked.add(revokedCertificate(t));
                // An unknown tag rejects the whole bundle; it is never skipped.
                default -> throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
            }
        }
        // All three header fields are required. Keys and revocations may be absent, which gives an
        // empty set.
        if (version == null || generated == null || notAfter == null) {
            throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
        }
        // Example: with notAfter 2030-06-30, a today of 2030-06-30 is accepted and 2030-07-01 is
        // rejected; a generated date later than notAfter also fails.
        if (today.isAfter(notAfter) || generated.isAfter(notAfter)) {
            throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
        }
        return new CapkSet(version, generated, notAfter, keys, revoked);
    }

    /**
     * Parses one key entry and reports its id through idOut[0]. It returns null for entries that
     * are revoked or in the excluded pair, and throws for malformed ones.
     */
    private static Capk key(Tlv entry, String[] idOut) {
        byte[] rid = null;
        // -1 marks an absent index; a present index is always in 0..255.
        int index = -1;
        byte[] modulus = null;
        byte[] exponent = null;
        LocalDate expiry = null;
        byte[] checksum = null;
        boolean revoked = false;
        for (Tlv c : entry.children()) {
            switch (c.tag()) {
                case TAG_RID -> rid = c.value();
                case TAG_INDEX -> {
                    // The index must be exactly one byte, read unsigned so that 0xFF becomes 255
                    // rather than -1.
                    if (c.length() != 1) throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
                    index = c.value()[0] & 0xFF;
                }
                case TAG_MODULUS -> modulus = c.value();
                case TAG_EXPONENT -> exponent = c.value();
                case TAG_KEY_EXPIRY -> expiry = date(c.value());
                case TAG_CHECKSUM -> checksum = c.value();
                case TAG_REVOKED -> {
                    // Only the single bytes 0 and 1 are accepted; any other value fails instead of
                    // being read as true or false.
                    if (c.length() != 1 || (c.value()[0] != 0 && c.value()[0] != 1)) {
                        throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
                    }
                    revoked = c.value()[0] == 1;
                }
                default -> throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
            }
        }
        // Every entry, revoked or not, must name a well-formed key.
        if (rid == null || rid.length != 5 || index < 0 || modulus == null
                || exponent == null || checksum == null) {
            throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
        }
        // The id is set before the revoked and excluded returns, so the caller counts those
        // entries for duplicates too.
        idOut[0] = id(rid, index);
        // A revoked key keeps its id tracked by the caller, but its key material is discarded.
        if (revoked) {
            return null;
        }
        // A checksum that is not 20 bytes makes the Capk constructor throw
        // IllegalArgumentException, which parseSigned maps to CAPK_SET_INVALID.
        Capk capk = new Capk(rid, index, new RsaPublicKey(modulus, exponent), expiry, checksum);
        try {
            // With LocalDate.MIN no expiry can fail, so this checks only the checksum.
            capk.verifyUsable(LocalDate.MIN);
        } catch (OdaException e) {
            // A checksum mismatch rejects the whole bundle, not just this key.
            throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
        }
        // These two keys are never taken from a bundle.
        if (idOut[0].equals("A000000003/10")
                || idOut[0].equals("A000000003/89")) {
            return null;
        }
        return capk;
    }

    /**
     * Builds a revocation id: the key id, a slash and the serial in hex. Example: index 0x92 with
     * serial 01 02 03 gives an id ending in /92/010203.
     */
    private static String revokedCertificate(Tlv entry) {
        byte[] rid = null;
        int index = -1;
        byte[] serial = null;
        for (Tlv c : entry.children()) {
            switch (c.tag()) {
                case TAG_RID -> rid = c.value();
                case TAG_INDEX -> {
                    if (c.length() != 1) throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
                    index = c.value()[0] & 0xFF;
                }
                case TAG_SERIAL -> serial = c.value();
                default -> throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
            }
        }
        if (rid == null || rid.length != 5 || index < 0 || serial == null || serial.length != 3) {
            throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
        }
        return id(rid, index) + "/" + Hex.encode(serial);
    }

    /**
     * Accepts exactly 3 bytes. An OdaException from the nibble decoder and an impossible calendar
     * date are both mapped to CAPK_SET_INVALID.
     */
    static LocalDate date(byte[] v) {
        if (v == null || v.length != 3) {
            throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
        }
        try {
            // Example: bytes 30 12 31 decode to 2030-12-31 and 99 01 01 to 1999-01-01, while 25 02
            // 30 fails in LocalDate.of.
            int yy = IssuerCertificate.bcd(v[0]);
            int mm = IssuerCertificate.bcd(v[1]);
            int dd = IssuerCertificate.bcd(v[2]);
            // BCD YYMMDD: years below 50 are 20YY, the rest 19YY. A malformed date rejects
            // the set rather than landing on a wrong day.
            return LocalDate.of((yy < 50 ? 2000 : 1900) + yy, mm, dd);
        } catch (OdaException | DateTimeException e) {
            throw new OdaException(OdaException.Code.CAPK_SET_INVALID);
        }
    }

    /**
     * Finds only the outermost TLVs and does not look inside the set, so the signature can be
     * checked before any content is read.
     */
    private static List<int[]> topLevelRanges(byte[] blob) {
        return TlvParser.topLevelRanges(blob, 0, blob.length);
    }

    /**
     * The index is always two hex digits, e.g. 7 becomes 07 and 146 becomes 92.
     */
    private static String id(byte[] rid, int index) {
        return Hex.encode(rid) + "/" + String.format("%02X", index);
    }

    public String version() {
        return version;
    }

    public LocalDate generated() {
        return generated;
    }

    public LocalDate notAfter() {
        return notAfter;
    }

    /** @return the earliest day any key — or the set itself — stops being usable. */
    public LocalDate earliestExpiry() {
        // Starts from notAfter and only ever moves earlier, so the result is never later than the
        // set's own validity; keys with no expiry do not affect it.
        LocalDate earliest = notAfter;
        for (Capk key : keys.values()) {
            if (key.expiry() != null && key.expiry().isBefore(earliest)) {
                earliest = key.expiry();
            }
        }
        return earliest;
    }

    /**
     * Strips every entry not meant for production: keys without an expiry, keys under the
     * Verve RID, the reference Mastercard 06 pilot key and every key {@link PublicCapks} marks
     * as a test key.
     *
     * @return a set holding only production entries
     */
    public CapkSet forProduction() {
        return forProduction(false, false);
    }

    /**
     * Same strip as {@link #forProduction()}, but may keep the reference Mastercard 06 pilot
     * key when the bundle provides it.
     */
    public CapkSet forProduction(boolean allowReferencePilotKey) {
        return forProduction(allowReferencePilotKey, false);
    }

    /**
     * Strips test entries; keeps keys under the Verve RID only when {@code keepVerveRid} is set,
     * and the reference Mastercard 06 pilot key only when {@code allowReferencePilotKey} is set.
     */
    public CapkSet forProduction(boolean allowReferencePilotKey, boolean keepVerveRid) {
        // Works on a copy so this set stays unchanged; the revocation set is shared as it is.
        Map<String, Capk> production = new HashMap<>(keys);
        // Removes keys with no expiry, keys under the RID checked here unless keepVerveRid is set,
        // and the pilot key only when both its expiry and its identity match PublicCapks.
        production.values().removeIf(key -> key.expiry() == null
                || (!keepVerveRid && "A000000371".equals(Hex.encode(key.rid())))
                || (!allowReferencePilotKey
                && PublicCapks.PILOT_MC06_EXPIRY.equals(key.expiry()) && PublicCapks.isReferenceMastercard06(key)));
        // Test entries are removed by id alone, so a bundle key with the same RID and index is
        // dropped whatever its modulus.
        for (PublicCapks.Entry e : PublicCapks.load()) {
            if (e.test) production.remove(id(e.capk.rid(), e.capk.index()));
        }
        return new CapkSet(version, generated, notAfter, production, revokedCertificates);
    }

    public int size() {
        return keys.size();
    }

    /**
     * Finds a key by RID and index as of the current date.
     *
     * @deprecated Pass the transaction date explicitly with
     *             {@link #find(byte[], int, LocalDate)}.
     */
    @Deprecated
    @Override
    public Optional<Capk> find(byte[] rid, int index) {
        // Reads the system clock through LocalDate.now(), so the result depends on the device
        // date.
        return find(rid, index, LocalDate.now());
    }

    /**
     * Finds a key, provided {@code today} is within the bundle's validity.
     */
    @Override
    public Optional<Capk> find(byte[] rid, int index, LocalDate today) {
        // Returns empty rather than throwing. Only the bundle's notAfter is tested here; each
        // key's own expiry is left to Capk.verifyUsable.
        if (rid == null || rid.length != 5 || today == null || today.isAfter(notAfter)) {
            return Optional.empty();
        }
        // The index is not range-checked; a value such as 300 formats as 12C and simply finds
        // nothing.
        return Optional.ofNullable(keys.get(id(rid, index)));
    }

    @Override
    public boolean isCertificateRevoked(byte[] rid, int index, byte[] certificateSerial) {
        // Fail closed: a certificate without a well-formed serial cannot be proven unrevoked.
        if (rid == null || rid.length != 5 || certificateSerial == null || certificateSerial.length != 3) {
            return true;
        }
        // Example: serial 01 02 03 under a key with index 0x92 is looked up as that key's id
        // followed by /010203.
        return revokedCertificates.contains(id(rid, index) + "/" + Hex.encode(certificateSerial));
    }

    /** @return this set if {@code today} is within its validity window, otherwise an empty store. */
    public CapkStore validOn(LocalDate today) {
        // The empty store falls back to the interface default and answers false to every
        // revocation query, unlike this set.
        if (today == null || today.isAfter(notAfter)) {
            return CapkStore.EMPTY;
        }
        return this;
    }

    @Override
    public String toString() {
        // Prints counts and the validity date, not key material.
        return "CapkSet{version=" + version + ", keys=" + keys.size()
                + ", revokedCerts=" + revokedCertificates.size() + ", notAfter=" + notAfter + "}";
    }
}
