/*
 * Names each scheme kernel and carries its EMV kernel number, with -1 for schemes that have none.
 */
package ng.com.gwabs.softpos.kernel.api;

/**
 * The scheme kernel that processes a contactless transaction.
 *
 * <p>Schemes without an EMV kernel number (Verve, Afrigo, the closed-loop kernel) report
 * {@link #UNKNOWN_NUMBER} from {@link #emvKernelNumber()}.
 */
public enum KernelId {

  MASTERCARD(2),

  VISA(3),

  /**
   * This literal -1 equals UNKNOWN_NUMBER, so callers can compare emvKernelNumber() against that
   * constant.
   */
  VERVE(-1),

  AFRIGO(-1),

  /** Local closed-loop kernel; not an EMV scheme kernel. */
  GWABS_CLOSED_LOOP(-1);

  /** Sentinel for kernels without an EMV kernel number. */
  public static final int UNKNOWN_NUMBER = -1;

  private final int emvKernelNumber;

  KernelId(int emvKernelNumber) {
    this.emvKernelNumber = emvKernelNumber;
  }

  /**
   * The EMV kernel number, or {@link #UNKNOWN_NUMBER} when the scheme has none.
   */
  public int emvKernelNumber() {
    return emvKernelNumber;
  }
}
