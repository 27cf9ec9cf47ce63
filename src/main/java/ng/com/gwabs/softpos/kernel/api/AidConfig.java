/*
 * Immutable per-AID terminal settings: the AID bytes, the handling kernel, whether partial DF-name
 * matching is allowed, and three amount limits in minor units. PreProcessingIndicators.compute
 * compares those limits against the transaction amount.
 */
package ng.com.gwabs.softpos.kernel.api;

import ng.com.gwabs.softpos.kernel.util.Hex;

/**
 * Kernel-relevant configuration for one supported AID, sourced from terminal
 * configuration; this class does not source it from a card.
 */
public final class AidConfig {

  private final byte[] aid;
  private final KernelId kernelId;
  /** Whether this AID may be matched with only a prefix of the card's DF name. */
  private final boolean partialSelection;
  /** Contactless transaction limit (minor units) -- drives the {@code contactlessAllowed} indicator. */
  private final long contactlessTransactionLimit;
  /** Contactless floor limit (minor units); must fit tag 9F1B. */
  private final long contactlessFloorLimit;
  /** Transaction Amount at or above which CVM is required -- drives the {@code cvmRequired} indicator. */
  private final long cvmRequiredLimit;

  public AidConfig(byte[] aid, KernelId kernelId, boolean partialSelection,
      long contactlessTransactionLimit, long contactlessFloorLimit, long cvmRequiredLimit) {
    // A null aid fails here with NullPointerException before anything is stored.
    if (aid.length < 5 || aid.length > 16) {
      throw new IllegalArgumentException("AID must be 5..16 bytes");
    }
    // 0xFFFFFFFF is the largest value four unsigned bytes can hold. The transaction and CVM limits
    // get no range check and may be any long.
    if (contactlessFloorLimit < 0 || contactlessFloorLimit > 0xFFFFFFFFL) {
      throw new IllegalArgumentException("Floor limit must fit tag 9F1B");
    }
    // Cloned here and again in aid(), so neither the caller's array nor a returned copy can alter
    // the stored AID.
    this.aid = aid.clone();
    this.kernelId = kernelId;
    this.partialSelection = partialSelection;
    this.contactlessTransactionLimit = contactlessTransactionLimit;
    this.contactlessFloorLimit = contactlessFloorLimit;
    this.cvmRequiredLimit = cvmRequiredLimit;
  }

  public byte[] aid() {
    return aid.clone();
  }

  public String aidHex() {
    return Hex.encode(aid);
  }

  public KernelId kernelId() {
    return kernelId;
  }

  public boolean partialSelection() {
    return partialSelection;
  }

  public long contactlessTransactionLimit() {
    return contactlessTransactionLimit;
  }

  public long contactlessFloorLimit() {
    return contactlessFloorLimit;
  }

  public long cvmRequiredLimit() {
    return cvmRequiredLimit;
  }
}
