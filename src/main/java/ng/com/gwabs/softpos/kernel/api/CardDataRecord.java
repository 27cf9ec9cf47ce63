/*
 * Sorts the primitive tags a kernel collected into two lists using the ICC data allowlist in Tags.
 * It then derives a gateway list: the allowlisted tags, plus the issuer country code and a
 * normalised application label when they pass checks. All three lists are unmodifiable and fixed
 * at construction. wipe() reaches the iccData entries through gatewayIccData, which starts from
 * the same Tlv objects.
 */
package ng.com.gwabs.softpos.kernel.api;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ng.com.gwabs.softpos.kernel.tlv.Tags;
import ng.com.gwabs.softpos.kernel.tlv.Tlv;
import ng.com.gwabs.softpos.kernel.tlv.TlvSearch;
import ng.com.gwabs.softpos.kernel.util.Bytes;

/**
 * The data a successful transaction hands to the gateway layer.
 *
 * <p>Splits the collected tags into {@code sensitive} (tags not on the ICC data allowlist,
 * such as PAN/track 2) and {@code iccData} (the allowlisted tags), and builds
 * {@code gatewayIccData}: the allowlisted tags plus a validated issuer country code and a
 * known application label.
 */
public final class CardDataRecord {

  private final List<Tlv> sensitive;
  private final List<Tlv> iccData;
  private final List<Tlv> gatewayIccData;

  public CardDataRecord(List<Tlv> collected) {
    this(collected, Collections.emptyList());
  }

  /**
   * Build the record from the kernel collection plus the selected application's FCI.
   * Tag 50 may be present on the card and in the FCI; it never enters the
   * {@code iccData} set.
   */
  public CardDataRecord(List<Tlv> collected, List<Tlv> selectedFci) {
    List<Tlv> sensitiveList = new ArrayList<>();
    List<Tlv> iccList = new ArrayList<>();
    for (Tlv tlv : collected) {
      // A constructed tag fails the whole record rather than being skipped, so every list holds
      // only primitive tags.
      if (tlv.isConstructed()) {
        throw new IllegalArgumentException("Record holds primitive tags only");
      }
      (Tags.isIccDataAllowed(tlv.tag()) ? iccList : sensitiveList).add(tlv);
    }
    this.sensitive = Collections.unmodifiableList(sensitiveList);
    this.iccData = Collections.unmodifiableList(iccList);
    List<Tlv> gateway = new ArrayList<>(iccList);

    // Issuer country code (5F28) is carried only as a valid, non-zero 3-digit BCD value.
    Tlv country = TlvSearch.first(sensitiveList, 0x5F28).orElse(null);
    // Only a 2-byte value is checked. The first byte must be 00..09 and both nibbles of the second
    // byte 0..9, so 05 66 (566) passes while 12 34 and 00 00 are dropped.
    if (country != null && country.length() == 2) {
      byte[] cb = country.value();
      try {
        int high = cb[0] & 0xFF;
        int low = (cb[1] & 0xFF) >>> 4;
        int third = cb[1] & 0x0F;
        if (high <= 9 && low <= 9 && third <= 9 && (cb[0] != 0 || cb[1] != 0)) {
          // The same Tlv object also stays in the sensitive list, so it is reachable from both.
          gateway.add(country);
        }
      } finally {
        // The array from value() is wiped after the check, whether or not the country was
        // accepted.
        Bytes.wipe(cb);
      }
    }

    // Application label (tag 50), from the collection or else the FCI, is carried only when
    // its upper-cased value matches a known display label; other labels are dropped.
    Tlv label = TlvSearch.first(sensitiveList, 0x50)
        .orElseGet(() -> TlvSearch.first(selectedFci, 0x50).orElse(null));
    // The collection is searched first and the FCI only when the collection lacks tag 50. Empty
    // labels and labels over 16 bytes are ignored.
    if (label != null && !label.isConstructed() && label.length() > 0 && label.length() <= 16) {
      byte[] raw = label.value();
      try {
        // ASCII lower-case letters are upper-cased in place, so "Visa Debit" matches VISA DEBIT;
        // all other bytes are compared unchanged.
        for (int i = 0; i < raw.length; i++) {
          if (raw[i] >= 'a' && raw[i] <= 'z') {
            raw[i] = (byte) (raw[i] - ('a' - 'A'));
          }
        }
        for (String known : DISPLAY_LABELS) {
          byte[] knownBytes = known.getBytes(StandardCharsets.US_ASCII);
          if (Arrays.equals(raw, knownBytes)) {
            // A new Tlv is built from the known spelling instead of adding the card's own, so
            // gatewayIccData only ever carries a DISPLAY_LABELS value.
            gateway.add(Tlv.primitive(0x50, knownBytes));
            break;
          }
        }
      } finally {
        Bytes.wipe(raw);
      }
    }
    this.gatewayIccData = Collections.unmodifiableList(gateway);
  }

  /**
   * The exact upper-case ASCII labels accepted for tag 50; a label must equal one of these byte
   * for byte after case folding.
   */
  private static final String[] DISPLAY_LABELS = {
    "VISA", "VISA CREDIT",
    "VISA DEBIT", "VISA ELECTRON", "V PAY", "INTERLINK", "PLUS", "US DEBIT",
    "MASTERCARD", "MASTERCARD DEBIT", "DEBIT MASTERCARD", "MAESTRO",
    "CIRRUS", "VERVE", "AFRIGO", "AFRIGO DEBIT", "AFRIGO CREDIT",
    "AFRIGO PREPAID", "AFRIGO CARD"
  };

  /** Tags not on the ICC data allowlist (PAN, Track 2, cardholder name, ...). */
  public List<Tlv> sensitive() {
    return sensitive;
  }

  /** Allowlisted tags for the gateway request's {@code ICCData}. */
  public List<Tlv> iccData() {
    return iccData;
  }

  /** Allowlisted ICC tags plus country/label metadata for the gateway request. */
  public List<Tlv> gatewayIccData() {
    return gatewayIccData;
  }

  /** Best-effort zeroization of the held values. */
  public void wipe() {
    sensitive.forEach(Tlv::wipe);
    gatewayIccData.forEach(Tlv::wipe);
  }

  @Override
  public String toString() {
    return "CardDataRecord{sensitive=" + sensitive.size() + " tags, iccData=" + iccData.size()
        + " tags}";
  }
}
