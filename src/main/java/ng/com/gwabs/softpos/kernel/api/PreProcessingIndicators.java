/*
 * Holds three booleans fixed at construction by compute(), which compares the transaction amount
 * with the selected AidConfig limits.
 */
package ng.com.gwabs.softpos.kernel.api;

/**
 * Terminal pre-processing indicators computed before a tap from terminal
 * configuration, never read from the card.
 *
 * <ul>
 *   <li>{@code contactlessAllowed} = {@code Amount < AIDConfig.contactlessTransactionLimit}</li>
 *   <li>{@code floorLimitExceeded} = {@code Amount > AIDConfig.contactlessFloorLimit}</li>
 *   <li>{@code cvmRequired} = {@code Amount >= AIDConfig.cvmRequiredLimit}</li>
 * </ul>
 */
public final class PreProcessingIndicators {

  private final boolean contactlessAllowed;
  private final boolean floorLimitExceeded;
  private final boolean cvmRequired;

  private PreProcessingIndicators(boolean contactlessAllowed, boolean floorLimitExceeded,
      boolean cvmRequired) {
    this.contactlessAllowed = contactlessAllowed;
    this.floorLimitExceeded = floorLimitExceeded;
    this.cvmRequired = cvmRequired;
  }

  /**
   * Compute the indicators from the selected AID's limits and the transaction amount.
   *
   * @param aid the selected AID configuration
   * @param amountMinor the transaction amount in minor currency units
   */
  public static PreProcessingIndicators compute(AidConfig aid, long amountMinor) {
    // The three tests use different comparisons. Example with transaction limit 5000, floor limit
    // 0, CVM limit 5000 and amount 5000: contactlessAllowed is false (5000 < 5000 fails),
    // floorLimitExceeded true and cvmRequired true. Amount 0 gives true, false, false.
    return new PreProcessingIndicators(
        amountMinor < aid.contactlessTransactionLimit(),
        amountMinor > aid.contactlessFloorLimit(),
        amountMinor >= aid.cvmRequiredLimit());
  }

  public boolean contactlessAllowed() {
    return contactlessAllowed;
  }

  public boolean floorLimitExceeded() {
    return floorLimitExceeded;
  }

  public boolean cvmRequired() {
    return cvmRequired;
  }
}
