/*
 * Holds one short-form command APDU, checking every field at construction and cloning the data
 * array, so later changes to the caller's array do not reach it. encode() lays out the four header
 * bytes, then Lc and the data when present, then Le when present. wipe() zeroes the held copy in
 * place, so encode() after wipe() emits zeroed data of the same length.
 */
package ng.com.gwabs.softpos.kernel.apdu;

import java.util.Arrays;
import java.util.Objects;

/**
 * EMV / ISO 7816-4 short-form command APDU: {@code CLA INS P1 P2 [Lc data] [Le]}.
 *
 * <p>Only short APDUs (command data ≤ 255 bytes, Le ≤ 256) are supported;
 * extended-length encoding is not. Encoding follows the standard short forms:
 * case 1 = 4 bytes, case 2S = 5, case 3S = 5+Lc+data, case 4S = 5+Lc+data+1.
 * A request for 256 response bytes is encoded with {@code Le = 0x00}.
 */
public final class CommandApdu {

  private final int cla;
  private final int ins;
  private final int p1;
  private final int p2;
  private final byte[] data; // null or 1..255 bytes (data field for Lc)
  private final Integer le; // null, 1..256 (256 encoded as 0x00)

  /**
   * Create a command APDU.
   *
   * @param cla class byte (0..0xFF)
   * @param ins instruction byte (0..0xFF)
   * @param p1 parameter 1
   * @param p2 parameter 2
   * @param data command data, or {@code null} for no data field (1..255 bytes when present)
   * @param le expected response length, or {@code null} for no Le; 1..256 (256 == "max")
   */
  public CommandApdu(int cla, int ins, int p1, int p2, byte[] data, Integer le) {
    checkByte(cla, "CLA");
    checkByte(ins, "INS");
    checkByte(p1, "P1");
    checkByte(p2, "P2");
    // An empty array is rejected rather than treated as no data, so data is either null or 1..255
    // bytes and encode() can use a non-zero length as its presence test.
    if (data != null && (data.length == 0 || data.length > 255)) {
      throw new IllegalArgumentException("Command data must be 1..255 bytes for a short APDU");
    }
    if (le != null && (le < 1 || le > 256)) {
      throw new IllegalArgumentException("Le must be 1..256 (256 is encoded as 00)");
    }
    this.cla = cla;
    this.ins = ins;
    this.p1 = p1;
    this.p2 = p2;
    this.data = data == null ? null : data.clone();
    this.le = le;
  }

  private static void checkByte(int v, String name) {
    if (v < 0 || v > 255) {
      throw new IllegalArgumentException(name + " out of range");
    }
  }

  public int ins() {
    return ins;
  }

  public int p1() {
    return p1;
  }

  public int p2() {
    return p2;
  }

  /** Command data (a defensive copy; empty if no data field). */
  public byte[] data() {
    // When there is no data field this returns a fresh empty array, never null.
    return data == null ? new byte[0] : data.clone();
  }

  public int dataLength() {
    return data == null ? 0 : data.length;
  }

  /** Best-effort zeroization of command data. */
  public void wipe() {
    if (data != null) {
      Arrays.fill(data, (byte) 0);
    }
  }

  /** Serialize to the short-form wire representation. */
  public byte[] encode() {
    int dataLen = data == null ? 0 : data.length;
    // Example: 14 data bytes with Le 256 give 4 + 1 + 14 + 1 = 20 bytes; no data with Le 256 gives
    // 5; no data and no Le gives the bare 4-byte header.
    int size = 4 + (dataLen > 0 ? 1 + dataLen : 0) + (le != null ? 1 : 0);
    byte[] out = new byte[size];
    int i = 0;
    out[i++] = (byte) cla;
    out[i++] = (byte) ins;
    out[i++] = (byte) p1;
    out[i++] = (byte) p2;
    if (dataLen > 0) {
      out[i++] = (byte) dataLen;
      System.arraycopy(data, 0, out, i, dataLen);
      i += dataLen;
    }
    if (le != null) {
      // 256 does not fit in a byte, so it is written as 00; 1..255 are written as themselves.
      out[i] = (byte) (le == 256 ? 0x00 : le.intValue());
    }
    return out;
  }

  @Override
  public String toString() {
    // Omits the command data itself; only its length is shown.
    return String.format(
        "CommandApdu{%02X %02X %02X %02X, Lc=%d, Le=%s}",
        cla, ins, p1, p2, data == null ? 0 : data.length, Objects.toString(le, "-"));
  }
}
