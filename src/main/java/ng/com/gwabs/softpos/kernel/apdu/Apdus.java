/*
 * Builds the fixed command APDUs a kernel sends: SELECT by name or the PPSE, GET PROCESSING
 * OPTIONS, READ RECORD, INTERNAL AUTHENTICATE, GET DATA and GENERATE AC. Each builder checks only
 * the arguments it packs into header bytes, and leaves the rest to the CommandApdu constructor,
 * which range-checks every byte and the data length. Every builder passes Le 256, so each command
 * ends with a 00 byte.
 */
package ng.com.gwabs.softpos.kernel.apdu;

import java.nio.charset.StandardCharsets;

import ng.com.gwabs.softpos.kernel.tlv.TlvEncoder;
import ng.com.gwabs.softpos.kernel.util.Bytes;

/**
 * Builders for the specific short-form command APDUs the kernels use.
 *
 * <p>These construct only the command bytes; response parsing is the kernel's
 * concern. Every builder returns a {@link CommandApdu} with {@code Le = 256}.
 */
public final class Apdus {

  /**
   * The Proximity Payment System Environment directory name, "2PAY.SYS.DDF01". Selecting this
   * name returns the FCI listing the payment applications the card advertises.
   */
  public static final byte[] PPSE_NAME = "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);

  private Apdus() {
  }

  /** SELECT by DF name (ISO 7816-4): {@code 00 A4 04 00 Lc <name> 00}. */
  public static CommandApdu selectByName(byte[] dfName) {
    // A null dfName gives a command with no Lc or data; an empty name or one over 255 bytes is
    // rejected by the constructor. The 14-byte PPSE name encodes as 00 A4 04 00 0E, the name, then
    // 00.
    return new CommandApdu(0x00, 0xA4, 0x04, 0x00, dfName, 256);
  }

  /** SELECT the PPSE by its well-known name. */
  public static CommandApdu selectPpse() {
    return selectByName(PPSE_NAME);
  }

  /**
   * GET PROCESSING OPTIONS: {@code 80 A8 00 00} with a {@code 0x83}
   * command template whose value is the PDOL data the terminal assembled.
   *
   * @param pdolData the raw PDOL data (the concatenated objects the PDOL requested)
   */
  public static CommandApdu getProcessingOptions(byte[] pdolData) {
    byte[] template = TlvEncoder.encode(0x83, pdolData);
    try {
      // Wiping the template cannot affect the returned command because the constructor clones its
      // data; finally also wipes it when the constructor throws, e.g. when the template exceeds
      // 255 bytes.
      return new CommandApdu(0x80, 0xA8, 0x00, 0x00, template, 256);
    } finally {
      Bytes.wipe(template);
    }
  }

  /**
   * READ RECORD: {@code 00 B2 <record> <sfi || 100> Le=00}. P2 packs
   * the SFI into the top five bits with P2 bits 3..1 = 100 (record addressing).
   *
   * @param record record number (1..254)
   * @param sfi Short File Identifier (1..30)
   */
  public static CommandApdu readRecord(int record, int sfi) {
    if (record < 1 || record > 0xFE) {
      throw new IllegalArgumentException("Record number out of range");
    }
    if (sfi < 1 || sfi > 0x1E) {
      throw new IllegalArgumentException("SFI out of range");
    }
    // Example: record 2 of SFI 1 gives P2 = (1 << 3) | 4 = 0x0C, and SFI 30 gives 0xF4, so the
    // checks above keep P2 within one byte.
    int p2 = (sfi << 3) | 0x04;
    return new CommandApdu(0x00, 0xB2, record, p2, null, 256);
  }

  /**
   * INTERNAL AUTHENTICATE: {@code 00 88 00 00} with the DDOL data.
   */
  public static CommandApdu internalAuthenticate(byte[] ddolData) {
    if (ddolData == null || ddolData.length == 0 || ddolData.length > 0xFF) {
      throw new IllegalArgumentException("DDOL data must fit a short command");
    }
    return new CommandApdu(0x00, 0x88, 0x00, 0x00, ddolData, 256);
  }

  /**
   * GET DATA for a one- or two-byte primitive tag: {@code 80 CA <tag> Le=00}.
   */
  public static CommandApdu getData(int tag) {
    int p1 = tag >>> 8;
    int p2 = tag & 0xFF;
    // A one-byte tag must not be 00 or FF, must not have its low five bits all set (which
    // announces another tag byte) and must have bit 0x20 clear (primitive). For example, 0x88
    // passes and 0x70 fails.
    boolean oneByteTag = p1 == 0
        && p2 != 0x00
        && p2 != 0xFF
        && (p2 & 0x1F) != 0x1F
        && (p2 & 0x20) == 0;
    // A two-byte tag needs a first byte whose low six bits are 0x1F (multi-byte lead, primitive)
    // and a second byte 01..7F, so that no third byte follows. For example, 0x9F36 gives P1 0x9F
    // and P2 0x36; negative tags and tags above 0xFFFF fail both tests.
    boolean twoByteTag = p1 <= 0xFF
        && (p1 & 0x3F) == 0x1F
        && p2 > 0x00
        && p2 < 0x80;
    if (!oneByteTag && !twoByteTag) {
      throw new IllegalArgumentException("GET DATA requires a primitive one- or two-byte tag");
    }
    return new CommandApdu(0x80, 0xCA, p1, p2, null, 256);
  }

  /**
   * GENERATE AC: {@code 80 AE <ref-control> 00} with the card
   * data object list data (CDOL1/CDOL2) the terminal assembled; {@code referenceControl}
   * is passed through as P1.
   */
  public static CommandApdu generateAc(int referenceControl, byte[] cdolData) {
    return new CommandApdu(0x80, 0xAE, referenceControl, 0x00, cdolData, 256);
  }
}
