/*
 * Reads BER-TLV bytes in two ways that share readTag and readLength. parse builds a Tlv tree
 * recursively and copies only primitive values. outerValueRange, childRanges and topLevelRanges
 * return offsets into the caller's array without copying anything or descending into content. Each
 * reader walks a half-open [start, end) window, skips 00 and FF bytes between objects, and checks
 * every length against the bytes left before going on. A one-element int array acts as a cursor
 * that readTag and readLength advance, and another carries the object count through the recursion
 * so that MAX_OBJECTS covers the whole input.
 */
package ng.com.gwabs.softpos.kernel.tlv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parses BER-TLV data.<br>
 * - Indefinite form lengths are rejected.
 * - 0x00 and 0xFF padding bytes between objects are skipped.
 * - Tags are limited to 3 bytes and length fields to 2 octets.
 * - Nesting depth and total object count are limited.
 * {@link #parse} builds {@link Tlv} objects; {@link #outerValueRange}, {@link #childRanges} and
 * {@link #topLevelRanges} only locate objects in the input.
 */
public final class TlvParser {

  /** Recursion depth bound; defence against deeply nested data. */
  public static final int MAX_DEPTH = 8;
  /** Total object count bound across the whole input. */
  public static final int MAX_OBJECTS = 1024;
  /** Maximum length-field octets we will read (values up to 64 KiB). */
  public static final int MAX_LENGTH_BYTES = 2;
  /** Maximum tag octets we will read. */
  public static final int MAX_TAG_BYTES = 3;

  private TlvParser() {}

  /** All top-level TLV objects in {@code data}. */
  public static List<Tlv> parse(byte[] data) {
    // A null input is reported as a parse failure at offset 0 rather than as a
    // NullPointerException.
    if (data == null) throw new TlvParseException("Null input", 0);
    return parse(data, 0, data.length);
  }

  /**
   * All TLV objects within {@code [offset, offset+length)}.
   *
   * @param data buffer holding the range
   * @param offset start of the range inside {@code data}
   * @param length span of the range
   */
  public static List<Tlv> parse(byte[] data, int offset, int length) {
    if (data == null) throw new TlvParseException("Null input", 0);
    // Written as offset > data.length - length so that offset + length is never computed when it
    // could overflow int.
    if (offset < 0 || length < 0 || offset > data.length - length) {
      throw new TlvParseException("Range outside input", offset);
    }

    // Starts at depth 0 with a fresh object counter that all nested levels share.
    return parseLevel(data, offset, offset + length, 0, new int[] {0});
  }

  /**
   * Validates that {@code data[offset, offset+length)} holds exactly one outer TLV object tagged
   * {@code expectedTag} (like 70 / 77 / 80 wrapper) and returns its value range as
   * {@code [valueOff, valueLen]}; only 00/FF padding is allowed around the object.
   */
  public static int[] outerValueRange(byte[] data, int offset, int length, int expectedTag) {
    if (data == null) throw new TlvParseException("Null input", 0);
    if (offset < 0 || length < 0 || offset > data.length - length) {
      throw new TlvParseException("Range outside input", offset);
    }
    int end = offset + length;
    // Skip leading pad.
    int i = offset;
    while (i < end && ((data[i] & 0xFF) == 0x00 || (data[i] & 0xFF) == 0xFF)) i++;
    // An input that is empty or all padding holds no template.
    if (i >= end) throw new TlvParseException("No object", offset);
    int tagStart = i;
    int[] cursor = new int[] {i};
    int tag = readTag(data, cursor, end);
    if (tag != expectedTag) throw new TlvParseException("Unexpected template tag", tagStart);
    int valueLength = readLength(data, cursor, end);
    int valueStart = cursor[0];
    // Example: 70 03 5A 01 12 at offset 0 gives tag 0x70, length 3 and value start 2, so the
    // result is {2, 3}.
    if (valueLength > end - valueStart) {
      throw new TlvParseException("Value exceeds input", valueStart);
    }
    int after = valueStart + valueLength;
    // Anything other than padding after the template's value is rejected, so a second object there
    // fails.
    for (int k = after; k < end; k++) {
      int b = data[k] & 0xFF;
      if (b != 0x00 && b != 0xFF) throw new TlvParseException("Data after template", k);
    }
    return new int[] {valueStart, valueLength};
  }

  /**
   * Top-level child locations inside the value of a template object tagged {@code templateTag}
   * at {@code (offset, length)}, as returned by {@link #topLevelRanges}.
   */
  public static List<int[]> childRanges(byte[] data, int offset, int length, int templateTag) {
    // Only the outer template's value is scanned; the content inside each child stays unread.
    int[] outer = outerValueRange(data, offset, length, templateTag);
    return topLevelRanges(data, outer[0], outer[1]);
  }

  /**
   * Locates the top-level objects of {@code data[offset, offset+length)} as
   * {@code [tag, objectStart, objectEnd]} without constructing any {@link Tlv}: no value copy and
   * no recursion into constructed object content.
   */
  public static List<int[]> topLevelRanges(byte[] data, int offset, int length) {
    if (data == null) throw new TlvParseException("Null input", 0);
    if (offset < 0 || length < 0 || offset > data.length - length) {
      throw new TlvParseException("Range outside input", offset);
    }
    int end = offset + length;
    List<int[]> out = new ArrayList<>();
    int i = offset;
    while (i < end) {
      int b = data[i] & 0xFF;
      if (b == 0x00 || b == 0xFF) {
        i++;
        continue;
      }
      int start = i;
      int[] cursor = new int[] {i};
      int tag = readTag(data, cursor, end);
      int valueLength = readLength(data, cursor, end);
      if (valueLength > end - cursor[0]) {
        throw new TlvParseException("Value exceeds input", cursor[0]);
      }
      // Each entry holds the tag, the offset of its first tag byte and the exclusive end of its
      // value; the assignment also moves i on to the next object.
      out.add(new int[] {tag, start, (i = cursor[0] + valueLength)});
      // The check runs after adding, so MAX_OBJECTS + 1 objects is the first count that fails.
      if (out.size() > MAX_OBJECTS) throw new TlvParseException("Too many objects", start);
    }
    return out;
  }

  /**
   * Reads a tag at {@code cursor}, advancing past it.
   *
   * @param data EMV data
   * @param cursor Index
   * @param end End offset
   * @return The tag as an integer data type
   */
  private static int readTag(byte[] data, int[] cursor, int end) {
    int i = cursor[0];
    int tagStart = i;
    int b = data[i++] & 0xFF;
    int tag = b;
    // When the low five bits are all set, more tag bytes follow, and each following byte with bit
    // 8 set continues the tag. Example: 9F 02 reads 0x9F, then 0x02 with bit 8 clear, giving
    // 0x9F02.
    if ((b & 0x1F) == 0x1F) { // multi-byte tag
      int tagBytes = 1;
      boolean more, firstSubsequent = true;
      do {
        if (i >= end) throw new TlvParseException("Truncated tag", tagStart);
        int next = data[i++] & 0xFF;
        // The first following byte must not have all seven low bits zero, so 9F 80 and 9F 00 are
        // refused.
        if (firstSubsequent && (next & 0x7F) == 0x00) {
          throw new TlvParseException("Invalid tag encoding", i - 1);
        }
        firstSubsequent = false;
        more = (next & 0x80) != 0;
        // With MAX_TAG_BYTES at 3 the packed tag stays within 24 bits, which matches
        // Tags.byteCount.
        if (++tagBytes > MAX_TAG_BYTES) throw new TlvParseException("Tag too long", tagStart);
        tag = (tag << 8) | next;
      } while (more);
    }
    cursor[0] = i;
    return tag;
  }

  /**
   * Reads a length at {@code cursor}, advancing past it.
   *
   * @param data EMV data
   * @param cursor Index
   * @param end End offset
   * @return The Length as integer data type
   */
  private static int readLength(byte[] data, int[] cursor, int end) {
    int i = cursor[0];
    if (i >= end) throw new TlvParseException("Missing length", i);
    int l1 = data[i++] & 0xFF;
    int valueLength;
    if (l1 < 0x80) {
      valueLength = l1; // short form
    } else if (l1 == 0x80) {
      throw new TlvParseException("Indefinite length not allowed", i - 1);
    } else {
      // The low seven bits give the number of length octets that follow: 81 C8 is 200, 82 01 2C is
      // 300, and 83 or higher is refused.
      int count = l1 & 0x7F;
      if (count > MAX_LENGTH_BYTES) throw new TlvParseException("Length field too long", i - 1);
      if (count > end - i) throw new TlvParseException("Truncated length", i - 1);
      valueLength = 0;
      for (int k = 0; k < count; k++) valueLength = (valueLength << 8) | (data[i++] & 0xFF);
    }
    cursor[0] = i;
    return valueLength;
  }

  /**
   * Parses objects in {@code [start,end)}, recursing into constructed objects up to
   * {@link #MAX_DEPTH}.
   *
   * @param data EMV data
   * @param start Offset
   * @param end Limit
   * @param depth Current nesting depth
   * @param objects Running count of objects parsed across the whole input
   * @return A collection of parsed objects
  */
  private static List<Tlv> parseLevel(
      byte[] data, int start, int end, int depth, int[] objects) {
    // The top level runs at depth 0, so a constructed object found at depth 7 makes the call for
    // its content fail, even when that content is empty.
    if (depth >= MAX_DEPTH) throw new TlvParseException("Nesting too deep", start);
    List<Tlv> out = new ArrayList<>();
    int i = start;
    while (i < end) {
      int b = data[i] & 0xFF;
      if (b == 0x00 || b == 0xFF) {
        i++; // padding
        continue;
      }
      // Counted only once a non-padding byte is found, so padding never counts toward the limit.
      if (++objects[0] > MAX_OBJECTS) throw new TlvParseException("Too many objects", i);
      int[] cursor = new int[] {i};
      int tag = readTag(data, cursor, end);
      int valueLength = readLength(data, cursor, end);
      i = cursor[0];
      if (valueLength > end - i) throw new TlvParseException("Value exceeds input", i);
      // Children are parsed from the same buffer, limited to the parent's value window, so a child
      // cannot run past its parent.
      if (Tags.isConstructed(tag)) {
        out.add(
            new Tlv(
                tag, null, parseLevel(data, i, i + valueLength, depth + 1, objects), true));
      } else {
        byte[] value = new byte[valueLength]; // only leaf values are copied out
        System.arraycopy(data, i, value, 0, valueLength);
        out.add(new Tlv(tag, value, Collections.<Tlv>emptyList(), true));
      }
      i += valueLength;
    }
    return out;
  }
}
