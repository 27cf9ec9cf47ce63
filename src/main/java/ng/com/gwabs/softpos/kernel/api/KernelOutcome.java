/*
 * Immutable result of a kernel run, built only through static factories that enforce which fields
 * go with which type. An online request carries card data and a CVM other than SIGNATURE. Every
 * other outcome carries a non-null reason, CVM NOT_APPLICABLE (or SIGNATURE in the one signature
 * case) and an optional diagnostic code. The constructor checks that code against a fixed
 * character pattern, so diagnosticCode() and toString() only ever expose text matching it.
 */
package ng.com.gwabs.softpos.kernel.api;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * The kernel outcome. Either a {@link Type#ONLINE_REQUEST} (carrying
 * a {@link CardDataRecord} and a {@link Cvm}) or one of several non-online outcomes with an
 * internal {@link Reason}.
 *
 * <p>The diagnostic code, when present, must match {@code [A-Z0-9_:=-]{1,96}}.
 */
public final class KernelOutcome {

  /**
   * Only upper-case letters, digits and _ : = - are allowed, 1 to 96 characters. "SW:6985" passes,
   * while "sw 6985" (lower case, space) and the empty string fail.
   */
  private static final Pattern SAFE_DIAG =
      Pattern.compile("^[A-Z0-9_:=-]{1,96}$");

  private final Type type;
  private final Cvm cvm;
  private final CardDataRecord data;
  private final Reason reason;
  private final String diagnosticCode;

  private KernelOutcome(Type type, Cvm cvm, CardDataRecord data, Reason reason,
      String diagnosticCode) {
    this.type = Objects.requireNonNull(type);
    // cvm is never null, because the non-online factories supply NOT_APPLICABLE or SIGNATURE
    // themselves.
    this.cvm = Objects.requireNonNull(cvm);
    this.data = data;
    this.reason = reason;
    if (diagnosticCode != null && !SAFE_DIAG.matcher(diagnosticCode).matches()) {
      throw new IllegalArgumentException("Invalid diagnosticCode");
    }
    this.diagnosticCode = diagnosticCode;
  }

  /** An online outcome with tag data and the final CVM value. */
  public static KernelOutcome onlineRequest(Cvm cvm, CardDataRecord data) {
    // SIGNATURE is refused here. A card asking for it is reported through signatureNotSupported as
    // an END_APPLICATION outcome instead.
    if (cvm == Cvm.SIGNATURE) {
      throw new IllegalArgumentException("Paper signature is unsupported");
    }
    return new KernelOutcome(Type.ONLINE_REQUEST, cvm, Objects.requireNonNull(data), null, null);
  }

  /** Signature-required card mapped to an END_APPLICATION outcome with CVM_FAILED. */
  public static KernelOutcome signatureNotSupported() {
    // The only factory that stores SIGNATURE; the onlineRequest check does not apply because the
    // type is END_APPLICATION.
    return new KernelOutcome(Type.END_APPLICATION, Cvm.SIGNATURE, null, Reason.CVM_FAILED, null);
  }

  /** A non-online outcome with an internal reason. */
  public static KernelOutcome of(Type type, Reason reason) {
    return of(type, reason, null);
  }

  /** A non-online outcome with an optional diagnostic code. */
  public static KernelOutcome of(Type type, Reason reason, String diagnosticCode) {
    // Keeps the rule that ONLINE_REQUEST always has CardDataRecord data and no reason; without it,
    // of() could build an online outcome with no data.
    if (type == Type.ONLINE_REQUEST) {
      throw new IllegalArgumentException("Use onlineRequest() for online outcomes");
    }
    // reason must be non-null, so reason() is empty only for online requests.
    return new KernelOutcome(type, Cvm.NOT_APPLICABLE, null, Objects.requireNonNull(reason),
        diagnosticCode);
  }

  public Type type() {
    return type;
  }

  public Cvm cvm() {
    return cvm;
  }

  /** The tag data for an online request; empty for non-online outcomes. */
  public Optional<CardDataRecord> data() {
    return Optional.ofNullable(data);
  }

  /** The internal reason for a non-online outcome; empty for an online request. */
  public Optional<Reason> reason() {
    return Optional.ofNullable(reason);
  }

  /** Diagnostic code, if any. */
  public Optional<String> diagnosticCode() {
    return Optional.ofNullable(diagnosticCode);
  }

  @Override
  public String toString() {
    return "KernelOutcome{" + type + ", cvm=" + cvm
        + (reason != null ? ", reason=" + reason : "")
        + (diagnosticCode != null ? ", diag=" + diagnosticCode : "") + "}";
  }

  /** The outcome type. */
  public enum Type {
    ONLINE_REQUEST,
    APPROVED,
    DECLINED,
    TRY_AGAIN,
    SELECT_NEXT,
    END_APPLICATION
  }

  /** How the cardholder is / was verified. */
  public enum Cvm {
    NO_CVM,
    ONLINE_PIN,
    /** Paper signature; never accepted for an online request. */
    SIGNATURE,
    /** Cardholder verification performed on the consumer's device. */
    CONSUMER_DEVICE_CVM,
    NOT_APPLICABLE
  }

  /** Internal reason for a non-online outcome. */
  public enum Reason {
    CARD_LOST,
    TRANSPORT_ERROR,
    /** The PPSE selection returned no application template. */
    PPSE_NOT_FOUND,
    /** The PPSE response or an application template was structurally invalid TLV. */
    PPSE_MALFORMED,
    /** No usable AID matched. */
    NO_MATCHING_AID,
    /** Candidate iteration ended without a completed application. */
    NO_APPLICATION_COMPLETED,
    KERNEL_ERROR,
    /**
     * The card answered but its data was structurally unusable (e.g. malformed TLV or
     * mandatory elements missing). Distinct from the reader link failing ({@link #TRANSPORT_ERROR}).
     */
    CARD_MALFORMED,
    /** A required scheme feature was unavailable. */
    UNSUPPORTED_CARD,
    CARD_DECLINED,
    ODA_FAILED,
    CVM_FAILED,
    LIMIT_EXCEEDED,
    TRY_ANOTHER_INTERFACE
  }
}
