/*
 * Holds EMV tag numbers as int constants, with multi-byte tags packed big-endian (0x9F02 for bytes
 * 9F 02). It also holds fixed unmodifiable sets that classify tags as sensitive cardholder data,
 * allowed in ICC data, numeric or compressed numeric. The lookup methods are plain set membership.
 * The byte helpers derive the first tag byte, the encoded tag width and a hex form from the packed
 * int. TlvParser, Tlv and TlvEncoder rely on these helpers to tell primitive from constructed tags
 * and to size headers.
 */
package ng.com.gwabs.softpos.kernel.tlv;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * EMV tag constants and the fixed registries of sensitive, ICC-data-allowed, numeric and
 * compressed-numeric tags.
 *
 * <p>This class is pure and static.
 */
public final class Tags {

  /**
   * Holds no instance state; every member is static.
   */
  private Tags() {}

  public static final int ADDITIONAL_TERMINAL_CAPABILITIES = 0x9F40;
  public static final int ADF_NAME = 0x4F;
  public static final int AFL = 0x94;
  public static final int AIP = 0x82;
  public static final int AMOUNT_AUTHORISED = 0x9F02;
  public static final int AMOUNT_OTHER = 0x9F03;
  public static final int APPLICATION_CRYPTOGRAM = 0x9F26;
  public static final int APPLICATION_CURRENCY_CODE = 0x9F42;
  public static final int APPLICATION_EFFECTIVE_DATE = 0x5F25;
  public static final int APPLICATION_LABEL = 0x50;
  public static final int APPLICATION_PRIORITY_INDICATOR = 0x87;
  public static final int APPLICATION_TEMPLATE = 0x61;
  public static final int APPLICATION_USAGE_CONTROL = 0x9F07;
  public static final int APPLICATION_VERSION_CARD = 0x9F08;
  public static final int APPLICATION_VERSION_TERMINAL = 0x9F09;
  public static final int ATC = 0x9F36;
  public static final int CAPK_INDEX = 0x8F;
  public static final int CARDHOLDER_NAME = 0x5F20;
  public static final int CARDHOLDER_NAME_EXTENDED = 0x9F0B;
  public static final int CARD_AUTHENTICATION_RELATED_DATA = 0x9F69;
  public static final int CDOL1 = 0x8C;
  public static final int CDOL2 = 0x8D;
  public static final int CRYPTOGRAM_INFORMATION_DATA = 0x9F27;
  public static final int CTQ = 0x9F6C;
  public static final int CURRENCY_EXPONENT = 0x5F36;
  public static final int CUSTOMER_EXCLUSIVE_DATA = 0x9F7C;
  public static final int CVM_LIST = 0x8E;
  public static final int CVM_RESULTS = 0x9F34;
  public static final int DATA_AUTHENTICATION_CODE = 0x9F45;
  public static final int DDOL = 0x9F49;
  public static final int DF_NAME = 0x84;
  public static final int EXPIRY_DATE = 0x5F24;
  public static final int FCI_ISSUER_DISCRETIONARY = 0xBF0C;
  public static final int FCI_PROPRIETARY = 0xA5;
  public static final int FCI_TEMPLATE = 0x6F;
  public static final int FORM_FACTOR_INDICATOR = 0x9F6E;
  public static final int IAC_DEFAULT = 0x9F0D;
  public static final int IAC_DENIAL = 0x9F0E;
  public static final int IAC_ONLINE = 0x9F0F;
  public static final int ICC_DYNAMIC_NUMBER = 0x9F4C;
  public static final int ICC_PK_CERTIFICATE = 0x9F46;
  public static final int ICC_PK_EXPONENT = 0x9F47;
  public static final int ICC_PK_REMAINDER = 0x9F48;
  public static final int IFD_SERIAL_NUMBER = 0x9F1E;
  public static final int ISSUER_APPLICATION_DATA = 0x9F10;
  public static final int ISSUER_COUNTRY_CODE = 0x5F28;
  public static final int ISSUER_PK_CERTIFICATE = 0x90;
  public static final int ISSUER_PK_EXPONENT = 0x9F32;
  public static final int ISSUER_PK_REMAINDER = 0x92;
  /**
   * A three-byte tag; byteCount returns 3 for it, the widest width this code accepts.
   */
  public static final int KERNEL_CONFIGURATION = 0xDF811B;
  public static final int KERNEL_IDENTIFIER = 0x9F2A;
  public static final int MAG_STRIPE_APP_VERSION_TERMINAL = 0x9F6D;
  public static final int MC_TRACK2_DATA = 0x9F6B;
  public static final int MERCHANT_CATEGORY_CODE = 0x9F15;
  public static final int MOBILE_SUPPORT_INDICATOR = 0x9F7E;
  public static final int PAN = 0x5A;
  public static final int PAN_SEQUENCE_NUMBER = 0x5F34;
  public static final int PDOL = 0x9F38;
  public static final int POS_ENTRY_MODE = 0x9F39;
  public static final int PURE_TTPI = 0xC7;
  public static final int READ_RECORD_TEMPLATE = 0x70;
  public static final int REFERENCE_CURRENCY_CODE = 0x9F3C;
  public static final int RESPONSE_FORMAT_1 = 0x80;
  public static final int RESPONSE_FORMAT_2 = 0x77;
  public static final int SDA_TAG_LIST = 0x9F4A;
  public static final int SIGNED_DYNAMIC_APPLICATION_DATA = 0x9F4B;
  public static final int SIGNED_STATIC_APPLICATION_DATA = 0x93;
  public static final int TERMINAL_CAPABILITIES = 0x9F33;
  public static final int TERMINAL_COUNTRY_CODE = 0x9F1A;
  public static final int TERMINAL_FLOOR_LIMIT = 0x9F1B;
  public static final int TERMINAL_RISK_MANAGEMENT_DATA = 0x9F1D;
  public static final int TERMINAL_TYPE = 0x9F35;
  /**
   * Has the same value, 0x9F6E, as FORM_FACTOR_INDICATOR, so both names behave identically in
   * every set lookup.
   */
  public static final int THIRD_PARTY_DATA = 0x9F6E;
  public static final int TRACK1_DISCRETIONARY = 0x9F1F;
  public static final int TRACK1_EQUIVALENT = 0x56;
  public static final int TRACK2_DISCRETIONARY = 0x9F20;
  public static final int TRACK2_EQUIVALENT = 0x57;
  public static final int TRANSACTION_CATEGORY_CODE = 0x9F53;
  public static final int TRANSACTION_CURRENCY_CODE = 0x5F2A;
  public static final int TRANSACTION_DATE = 0x9A;
  public static final int TRANSACTION_SEQUENCE_COUNTER = 0x9F41;
  public static final int TRANSACTION_TIME = 0x9F21;
  public static final int TRANSACTION_TYPE = 0x9C;
  public static final int TSI = 0x9B;
  public static final int TTQ = 0x9F66;
  public static final int TVR = 0x95;
  public static final int UNPREDICTABLE_NUMBER = 0x9F37;

  /** Tags holding sensitive cardholder data. */
  private static final Set<Integer> SENSITIVE =
      setOf(
          0x56, // TRACK1_EQUIVALENT
          0x57, // TRACK2_EQUIVALENT
          0x5A, // PAN
          0x5F20, // CARDHOLDER_NAME
          0x5F24, // EXPIRY_DATE
          0x9F1F, // TRACK1_DISCRETIONARY
          0x9F20, // TRACK2_DISCRETIONARY
          0x9F6B, // MC_TRACK2_DATA
          0x9F0B); // CARDHOLDER_NAME_EXTENDED

  /**
   * PAN and TRACK2_DISCRETIONARY are the only tags reported as compressed numeric; every other tag
   * returns false from isCompressedNumericFormat.
   */
  private static final Set<Integer> COMPRESSED_NUMERIC = setOf(PAN, TRACK2_DISCRETIONARY);

  /**
   * Membership is by exact tag int, and a tag may sit in several sets at once: EXPIRY_DATE here is
   * also in SENSITIVE.
   */
  private static final Set<Integer> NUMERIC =
      setOf(
          AMOUNT_AUTHORISED,
          AMOUNT_OTHER,
          TERMINAL_COUNTRY_CODE,
          TRANSACTION_CURRENCY_CODE,
          TRANSACTION_DATE,
          TRANSACTION_TYPE,
          PAN_SEQUENCE_NUMBER,
          EXPIRY_DATE,
          TERMINAL_TYPE,
          TRANSACTION_TIME,
          MERCHANT_CATEGORY_CODE,
          TRANSACTION_SEQUENCE_COUNTER,
          CURRENCY_EXPONENT,
          REFERENCE_CURRENCY_CODE,
          POS_ENTRY_MODE);

  /** Tags allowed as ICC data. */
  private static final Set<Integer> ICC_DATA_ALLOWED =
      setOf(
          0x9F26, // APPLICATION_CRYPTOGRAM
          0x9F27, // CRYPTOGRAM_INFORMATION_DATA
          0x9F10, // ISSUER_APPLICATION_DATA
          0x9F37, // UNPREDICTABLE_NUMBER
          0x9F36, // ATC
          0x95, // TVR
          0x9A, // TRANSACTION_DATE
          0x9C, // TRANSACTION_TYPE
          0x9F02, // AMOUNT_AUTHORISED
          0x9F03, // AMOUNT_OTHER
          0x5F2A, // TRANSACTION_CURRENCY_CODE
          0x82, // AIP
          0x9F1A, // TERMINAL_COUNTRY_CODE
          0x9F33, // TERMINAL_CAPABILITIES
          0x9F34, // CVM_RESULTS
          0x9F35, // TERMINAL_TYPE
          0x84, // DF_NAME
          0x4F, // ADF_NAME
          0x5F34, // PAN_SEQUENCE_NUMBER
          0x9F09, // APPLICATION_VERSION_TERMINAL
          0x9F1E, // IFD_SERIAL_NUMBER
          0x9F66, // TTQ
          0x9F21, // TRANSACTION_TIME
          0x9F41, // TRANSACTION_SEQUENCE_COUNTER
          0x9F53, // TRANSACTION_CATEGORY_CODE
          0x9F15, // MERCHANT_CATEGORY_CODE
          0x9F39, // POS_ENTRY_MODE
          0x9F40, // ADDITIONAL_TERMINAL_CAPABILITIES
          0x9F1D, // TERMINAL_RISK_MANAGEMENT_DATA
          0x9F1B, // TERMINAL_FLOOR_LIMIT
          0x5F36, // CURRENCY_EXPONENT
          0x9F7E, // MOBILE_SUPPORT_INDICATOR
          0x9B, // TSI
          0x9F6E, // THIRD_PARTY_DATA / FORM_FACTOR_INDICATOR
          0x9F7C // CUSTOMER_EXCLUSIVE_DATA
          );

  /**
   * Boxes the varargs into a HashSet and wraps it as unmodifiable, so the sets cannot change after
   * class initialisation; duplicate tags collapse into one entry.
   */
  private static Set<Integer> setOf(Integer... tags) {
    return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(tags)));
  }

  public static boolean isSensitive(int tag) {
    // The int is autoboxed to Integer for the lookup; any tag not listed, including a negative
    // one, returns false.
    return SENSITIVE.contains(tag);
  }

  public static boolean isIccDataAllowed(int tag) {
    // Works as an allow-list: any tag absent from ICC_DATA_ALLOWED yields false.
    return ICC_DATA_ALLOWED.contains(tag);
  }

  /**
   * Whether the tag's value is in numeric format.
   *
   * @param tag BerTLV tag
   * @return Boolean
   */
  public static boolean isNumericFormat(int tag) {
    return NUMERIC.contains(tag);
  }

  /**
   * Whether the tag's value is in compressed numeric format.
   *
   * @param tag BerTLV tag
   * @return Boolean
   */
  public static boolean isCompressedNumericFormat(int tag) {
    return COMPRESSED_NUMERIC.contains(tag);
  }

  /** Simple primitive/constructed check on bit 6 of the first tag byte. */
  public static boolean isConstructed(int tag) {
    // Bit 6 (0x20) of the first byte marks a constructed tag. For 0x70 the bit is set, so it is
    // constructed; 0x9F02 takes its first byte 0x9F, where the bit is clear, so it is primitive;
    // 0xBF0C is constructed through 0xBF.
    int b = firstByte(tag);
    return (b & 0x20) != 0;
  }

  /** The first tag byte of a (possibly multi-byte) tag. */
  static int firstByte(int tag) {
    // The width comes from the int's magnitude, so leading zero bytes are taken as absent:
    // 0xDF811B gives 0xDF, 0x9F36 gives 0x9F and 0x5A gives 0x5A.
    if (tag > 0xFFFF) {
      return (tag >>> 16) & 0xFF;
    }
    if (tag > 0xFF) {
      return (tag >>> 8) & 0xFF;
    }
    return tag & 0xFF;
  }

  /**
   * Number of bytes needed to encode the tag, at most 3.
   *
   * @param tag BerTLV tag
   * @return the number of octets needed
   * @throws IllegalArgumentException if the tag is negative or above 3 bytes
   */
  static int byteCount(int tag) {
    // Rejects negative values and anything that would need a fourth byte; Tlv size calculations
    // and toHex both depend on this bound.
    if (tag < 0 || tag > 0xFFFFFF) {
      throw new IllegalArgumentException("Tag out of range");
    }
    if (tag > 0xFFFF) {
      return 3;
    }
    if (tag > 0xFF) {
      return 2;
    }
    return 1;
  }

  public static String toHex(int tag) {
    int bytes = byteCount(tag);
    // Pads to two hex digits per tag byte, so 0x5A becomes "5A" and 0x9F02 becomes "9F02";
    // byteCount may throw IllegalArgumentException first.
    return String.format("%0" + (bytes * 2) + "X", tag);
  }
}
