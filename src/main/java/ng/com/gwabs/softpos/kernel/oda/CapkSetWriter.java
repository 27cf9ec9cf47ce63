/*
 * Assembles a CAPK bundle in the TLV layout that CapkSet.parseUnsigned accepts, and signs it for
 * CapkSet.parseSigned. key, revokedKey and revokedCertificate append entries to an internal list
 * in call order, computing what the parser will later check, such as each key's checksum. encode
 * wraps the header fields and those entries into one set TLV, and sign appends an ECDSA signature
 * TLV over that exact encoding. The list is never cleared, so entries added after an encode appear
 * in later encodings.
 */
package ng.com.gwabs.softpos.kernel.oda;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import ng.com.gwabs.softpos.kernel.tlv.Tlv;
import ng.com.gwabs.softpos.kernel.tlv.TlvEncoder;
import ng.com.gwabs.softpos.kernel.util.Bytes;

/** Builds and signs provisioning payloads for {@link CapkSet}. */
public final class CapkSetWriter {
    /**
     * Entries are stored already built as TLV trees and are written after the header fields, in
     * insertion order.
     */
    private final List<Tlv> entries = new ArrayList<>();
    private final String version;
    private final LocalDate generated;
    private final LocalDate notAfter;

    public CapkSetWriter(String version, LocalDate generated, LocalDate notAfter) {
        // Only the length is checked here. The allowed characters are enforced by the parser's
        // pattern, so a version containing a space encodes but is rejected on parse.
        if (version == null || version.isEmpty() || version.length() > 32) {
            throw new IllegalArgumentException("Version must be 1..32 characters");
        }
        this.version = version;
        this.generated = generated;
        this.notAfter = notAfter;
    }

    public CapkSetWriter key(byte[] rid, int index, RsaPublicKey key, LocalDate expiry) {
        return entry(rid, index, key, expiry, false);
    }

    /** Adds a key entry marked as revoked, without an expiry. */
    public CapkSetWriter revokedKey(byte[] rid, int index, RsaPublicKey key) {
        return entry(rid, index, key, null, true);
    }

    /**
     * Shared by key and revokedKey. The parser accepts these children in any order, so only their
     * presence and values matter.
     */
    private CapkSetWriter entry(byte[] rid, int index, RsaPublicKey key, LocalDate expiry,
                                boolean revoked) {
        List<Tlv> fields = new ArrayList<>();
        fields.add(Tlv.primitive(CapkSet.TAG_RID, rid));
        // Only the low eight bits of index are written, and checksumOf casts the same way, so the
        // two stay consistent for 0..255.
        fields.add(Tlv.primitive(CapkSet.TAG_INDEX, new byte[] {(byte) index}));
        fields.add(Tlv.primitive(CapkSet.TAG_MODULUS, key.modulus()));
        fields.add(Tlv.primitive(CapkSet.TAG_EXPONENT, key.exponent()));
        if (expiry != null) {
            fields.add(Tlv.primitive(CapkSet.TAG_KEY_EXPIRY, yymmdd(expiry)));
        }
        // Computed from the same inputs the parser recomputes it from, so an unmodified entry
        // passes Capk.verifyUsable there.
        fields.add(Tlv.primitive(CapkSet.TAG_CHECKSUM, Capk.checksumOf(rid, index, key)));
        if (revoked) {
            // Byte 1 is one of the two flag values the parser allows. The parser then discards the
            // key material but keeps the id for duplicate detection.
            fields.add(Tlv.primitive(CapkSet.TAG_REVOKED, new byte[] {1}));
        }
        entries.add(Tlv.constructed(CapkSet.TAG_KEY, fields));
        return this;
    }

    public CapkSetWriter revokedCertificate(byte[] rid, int index, byte[] serial) {
        if (serial == null || serial.length != 3) {
            throw new IllegalArgumentException("Serial must be 3 bytes");
        }
        List<Tlv> fields = new ArrayList<>();
        fields.add(Tlv.primitive(CapkSet.TAG_RID, rid));
        fields.add(Tlv.primitive(CapkSet.TAG_INDEX, new byte[] {(byte) index}));
        fields.add(Tlv.primitive(CapkSet.TAG_SERIAL, serial));
        entries.add(Tlv.constructed(CapkSet.TAG_REVOKED_CERT, fields));
        return this;
    }

    public byte[] encode() {
        List<Tlv> fields = new ArrayList<>();
        // The parser requires all three header fields but does not depend on their position.
        fields.add(Tlv.primitive(CapkSet.TAG_VERSION, version.getBytes(StandardCharsets.US_ASCII)));
        fields.add(Tlv.primitive(CapkSet.TAG_GENERATED, yymmdd(generated)));
        fields.add(Tlv.primitive(CapkSet.TAG_NOT_AFTER, yymmdd(notAfter)));
        fields.addAll(entries);
        // Produces one set TLV, exactly the bytes that sign covers.
        return TlvEncoder.encode(Tlv.constructed(CapkSet.TAG_SET, fields));
    }

    public byte[] sign(PrivateKey tmsKey) {
        byte[] set = encode();
        try {
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(tmsKey);
            signer.update(set);
            byte[] sig = signer.sign();
            // The set followed by the signature TLV: the two top-level items parseSigned requires,
            // in that order.
            return Bytes.concat(set, TlvEncoder.encode(CapkSet.TAG_SIGNATURE, sig));
        } catch (GeneralSecurityException e) {
            // Failures such as a key that is not an EC private key become an unchecked exception.
            throw new IllegalStateException("Cannot sign CAPK set", e);
        }
    }

    /**
     * Two-digit BCD year, the inverse of CapkSet.date. Example: 2031-12-05 becomes 31 12 05; 1999
     * becomes 99, which date() maps back to 1999 because it is 50 or more.
     */
    static byte[] yymmdd(LocalDate d) {
        return new byte[] {
                bcd(d.getYear() % 100),
                bcd(d.getMonthValue()),
                bcd(d.getDayOfMonth())
        };
    }

    private static byte bcd(int v) {
        // Puts the tens digit in the high nibble and the units in the low one, e.g. 31 gives 0x31;
        // this holds only for 0..99.
        return (byte) (((v / 10) << 4) | (v % 10));
    }
}
