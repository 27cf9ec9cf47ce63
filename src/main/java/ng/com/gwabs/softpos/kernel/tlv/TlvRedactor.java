/*
 * Turns one TLV object into a line for the diagnostic card probe report. A non-sensitive
 * primitive is shown as its tag and value in hex. A sensitive cardholder tag (Tags.isSensitive:
 * PAN, track data, cardholder name, expiry) is shown as its tag and length only, so no part of its
 * value reaches the report. A constructed object gives no line.
 */
package ng.com.gwabs.softpos.kernel.tlv;

import ng.com.gwabs.softpos.kernel.util.Bytes;
import ng.com.gwabs.softpos.kernel.util.Hex;

/** Redacted report lines for the diagnostic probe. This class is pure and static. */
public final class TlvRedactor {

    private TlvRedactor() {}

    /**
     * The report line for {@code tlv}: {@code "9F38 9F66049F0206"} for a plain field,
     * {@code "5A REDACTED LEN=8"} for a sensitive one, or null for a constructed object.
     */
    public static String probeField(Tlv tlv) {
        if (tlv.isConstructed()) {
            return null;
        }
        if (tlv.isSensitive()) {
            return tlv.tagHex() + " REDACTED LEN=" + tlv.length();
        }
        byte[] value = tlv.value();
        try {
            return tlv.tagHex() + " " + Hex.encode(value);
        } finally {
            Bytes.wipe(value);
        }
    }
}
