/*
 * Unchecked exception for malformed TLV or AFL input that records the byte offset of the failure
 * both in its message and in offset().
 */
package ng.com.gwabs.softpos.kernel.tlv;

/**
 * Thrown when TLV bytes are malformed: bad length or structure, truncation, depth/size-limit
 * breach etc. Carries the byte offset where the problem was found.
 */
public final class TlvParseException extends RuntimeException {

  private static final long serialVersionUID = 1L;
  private final int offset;

  public TlvParseException(String reason, int offset) {
    // The message ends in " at offset N" so the position shows up in logs.
    super(reason + " at offset " + offset);
    this.offset = offset;
  }

  /** Byte offset in the input where the problem was detected. */
  public int offset() {
    return offset;
  }
}
