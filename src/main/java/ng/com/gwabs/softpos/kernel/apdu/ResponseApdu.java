/*
 * Splits a card response into its data bytes and a 16-bit status word, keeping the data in an
 * array the class allocates itself. Callers get copies, TLV parsing through TlvParser, or digest
 * feeding of the whole data, one template's value or chosen template children, without the array
 * being handed out. wipe() acts on that held array, so any call made afterwards sees whatever wipe
 * left there.
 */
package ng.com.gwabs.softpos.kernel.apdu;

import java.security.MessageDigest;
import java.util.List;

import ng.com.gwabs.softpos.kernel.tlv.Tlv;
import ng.com.gwabs.softpos.kernel.tlv.TlvParser;
import ng.com.gwabs.softpos.kernel.util.Bytes;

/**
 * EMV response APDU: {@code [data] SW1 SW2}.
 *
 * <p>TLV work is delegated to {@link TlvParser}.
 */
public final class ResponseApdu {

  /** Status word for normal completion. */
  public static final int SW_SUCCESS = 0x9000;

  private final byte[] data;
  private final int sw;

  private ResponseApdu(byte[] data, int sw) {
    this.data = data;
    this.sw = sw;
  }

  /**
   * Parse a raw response: everything but the trailing two status bytes is data,
   * the last two bytes are {@code SW1 SW2}.
   *
   * @param raw raw response bytes, must be at least 2 bytes long
   */
  public static ResponseApdu parse(byte[] raw) {
    if (raw == null || raw.length < 2) {
      throw new IllegalArgumentException("Response shorter than status word");
    }
    int dataLen = raw.length - 2;
    byte[] d = new byte[dataLen];
    System.arraycopy(raw, 0, d, 0, dataLen);
    // Example: raw 6F 00 90 00 gives dataLen 2, data 6F 00 and sw 0x9000, and a 2-byte raw
    // response gives empty data. The & 0xFF masks stop bytes such as 0x90 sign-extending.
    int sw = ((raw[dataLen] & 0xFF) << 8) | (raw[dataLen + 1] & 0xFF);
    return new ResponseApdu(d, sw);
  }

  /** Construct directly from data and status word. */
  public static ResponseApdu of(byte[] data, int sw) {
    // Cloned so that later changes to the caller's array do not reach the response; a null data
    // array throws NullPointerException here.
    return new ResponseApdu(data.clone(), sw);
  }

  public int sw() {
    return sw;
  }

  public boolean isSuccess() {
    return sw == SW_SUCCESS;
  }

  /** Length of the response data, without status word. */
  public int dataLength() {
    return data.length;
  }

  /** Response data, without status word (defensive copy). */
  public byte[] data() {
    return data.clone();
  }

  /** Copy response data into {@code dest} (no new allocation); returns the end offset. */
  public int copyDataTo(byte[] dest, int offset) {
    // dest needs data.length free bytes from offset, or System.arraycopy throws
    // IndexOutOfBoundsException.
    System.arraycopy(data, 0, dest, offset, data.length);
    return offset + data.length;
  }

  /** Parse the response data as BER-TLV (e.g. the FCI after SELECT). */
  public List<Tlv> parseTlv() {
    return TlvParser.parse(data, 0, data.length);
  }

  /** Feed response data bytes to a digest. */
  public void digestData(MessageDigest digest) {
    digest.update(data, 0, data.length);
  }

  /** Feed one constructed response template's value to a digest. */
  public void digestTemplateValue(MessageDigest digest, int templateTag) {
    int[] range = TlvParser.outerValueRange(data, 0, data.length, templateTag);
    // range[0] is used as the start offset and range[1] as the length of the template's value.
    digest.update(data, range[0], range[1]);
  }

  /** Feed the children of one constructed response template, except one tag, to a digest. */
  public void digestChildrenExcept(MessageDigest digest, int templateTag, int excludeTag) {
    for (int[] child : TlvParser.childRanges(data, 0, data.length, templateTag)) {
      // Each child is read as {tag, start, end}. Only the excluded tag is skipped; every other
      // child's bytes from start up to end go to the digest in document order.
      if (child[0] == excludeTag) {
        continue;
      }
      digest.update(data, child[1], child[2] - child[1]);
    }
  }

  /** Best-effort zeroization of response data. */
  public void wipe() {
    Bytes.wipe(data);
  }

  @Override
  public String toString() {
    // Omits the response data itself; only its length is shown.
    return String.format("ResponseApdu{SW=%04X, length=%d}", sw, data.length);
  }
}
