/*
 * Bundles the inputs for one kernel run and derives the selected DF name from them. The FCI list
 * is copied into an unmodifiable list, so later changes to the caller's list are not seen, but the
 * Tlv elements themselves are shared.
 */
package ng.com.gwabs.softpos.kernel.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ng.com.gwabs.softpos.kernel.tlv.Tlv;
import ng.com.gwabs.softpos.kernel.tlv.TlvSearch;
import ng.com.gwabs.softpos.kernel.util.Bytes;

/**
 * The dispatcher's computed inputs to a {@link ContactlessKernel#process kernel run}:
 * the candidate {@link AidConfig}, the application's FCI, the {@link TransactionContext},
 * and the terminal {@link PreProcessingIndicators}.
 */
public final class KernelActivation {

  private final AidConfig aidConfig;
  private final List<Tlv> fci;
  private final TransactionContext context;
  private final PreProcessingIndicators indicators;

  public KernelActivation(AidConfig aidConfig, List<Tlv> fci, TransactionContext context,
      PreProcessingIndicators indicators) {
    this.aidConfig = aidConfig;
    this.fci = Collections.unmodifiableList(new ArrayList<>(fci));
    this.context = context;
    this.indicators = indicators;
  }

  /** The candidate AID configuration for the selected application. */
  public AidConfig aidConfig() {
    return aidConfig;
  }

  /** The FCI the card returned for the selected application. */
  public List<Tlv> fci() {
    return fci;
  }

  /**
   * The application's DF name from the FCI (tag 84) when it is 5..16 bytes long and
   * starts with the configured AID; otherwise the configured AID.
   */
  public byte[] selectedDfName() {
    byte[] aid = aidConfig.aid();
    Tlv fciName = TlvSearch.first(fci, 0x84).orElse(null);
    // The FCI name is used only if it is 5..16 bytes and at least as long as the configured AID,
    // so the prefix loop below never reads past its end.
    if (fciName == null || fciName.length() < 5 || fciName.length() > 16
        || fciName.length() < aid.length) {
      return aid;
    }
    byte[] name = fciName.value();
    // Example: a 7-byte AID and an 8-byte FCI name whose first seven bytes match returns the
    // 8-byte name; one differing byte returns the AID.
    for (int i = 0; i < aid.length; i++) {
      if (name[i] != aid[i]) {
        Bytes.wipe(name);
        return aid;
      }
    }
    // aidConfig.aid() returned a clone, so wiping it leaves the configuration intact; on either
    // path the array not returned is wiped.
    Bytes.wipe(aid);
    return name;
  }

  /** The transaction context. */
  public TransactionContext context() {
    return context;
  }

  /** The pre-processing indicators. */
  public PreProcessingIndicators indicators() {
    return indicators;
  }
}
