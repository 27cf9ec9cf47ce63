/*
 * Decodes a Data Object List into tag and length requests, then assembles the concatenated value
 * bytes from a map of terminal values. build fills each entry in list order, using zeros where no
 * value exists. It first checks the total against a cap of 252 bytes, or 255 for short command
 * data.
 */
package ng.com.gwabs.softpos.kernel.dol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ng.com.gwabs.softpos.kernel.tlv.Tags;
import ng.com.gwabs.softpos.kernel.tlv.TlvParseException;

/** Parses DOLs and builds the data they request from terminal values. */
public final class Dol {
    public static final int MAX_DOL_DATA = 252;

    private Dol() {}

    /**
     * Each entry is a tag of one to three bytes followed by a single length byte. An empty array
     * yields an empty list.
     */
    public static List<DolEntry> parse(byte[] dol) {
        List<DolEntry> out = new ArrayList<>();
        int i = 0;
        while (i < dol.length) {
            int start = i;
            int tag = dol[i++] & 0xFF;
            // When the low five bits are all set, more tag bytes follow, each with bit 0x80 set
            // while further bytes remain; for example, 9F 02 06 gives tag 0x9F02 with length 6.
            if ((tag & 0x1F) == 0x1F) {
                int bytes = 1;
                boolean more;
                do {
                    if (i >= dol.length) throw new TlvParseException("Truncated DOL tag", start);
                    int next = dol[i++] & 0xFF;
                    more = (next & 0x80) != 0;
                    // The first following byte may not have its low seven bits all zero.
                    if (bytes == 1 && (next & 0x7F) == 0) throw new TlvParseException("Invalid DOL tag encoding", i - 1);
                    if (++bytes > 3) throw new TlvParseException("DOL tag too long", start);
                    tag = (tag << 8) | next;
                } while (more);
            }
            if (i >= dol.length) throw new TlvParseException("Missing DOL length", i);
            out.add(new DolEntry(tag, dol[i++] & 0xFF));
        }
        return out;
    }

    public static byte[] build(List<DolEntry> entries, Map<Integer, byte[]> terminalData) {
        return build(entries, terminalData, MAX_DOL_DATA);
    }

    public static byte[] buildShortCommandData(List<DolEntry> entries, Map<Integer, byte[]> terminalData) {
        return build(entries, terminalData, 0xFF);
    }

    /**
     * The output starts zeroed, so missing or constructed tags leave zeros in their slots.
     */
    private static byte[] build(List<DolEntry> entries, Map<Integer, byte[]> terminalData, int maximum) {
        int total = 0;
        for (DolEntry e : entries) total += e.length();
        if (total > maximum) throw new TlvParseException("DOL data too long", total);
        byte[] out = new byte[total];
        int offset = 0;
        for (DolEntry e : entries) {
            int length = e.length();
            byte[] value = terminalData.get(e.tag());
            if (value != null && !Tags.isConstructed(e.tag()))
                if (value.length >= length) {
                    // Numeric-format values keep their rightmost bytes, so a 6-byte value in a
                    // 4-byte slot drops its first two bytes; other values keep their leftmost
                    // bytes.
                    System.arraycopy(value, Tags.isNumericFormat(e.tag()) ? value.length - length : 0,
                        out, offset, length);
                } else {
                    // Shorter numeric values are right-aligned after leading zeros. Other values
                    // are left-aligned, and compressed-numeric ones are padded with trailing 0xFF.
                    int start = Tags.isNumericFormat(e.tag()) ? length - value.length : 0;
                    System.arraycopy(value, 0, out, offset + start, value.length);
                    if (Tags.isCompressedNumericFormat(e.tag()))
                        Arrays.fill(out, offset + value.length, offset + length, (byte) 0xFF);
                }
            offset += length;
        }
        return out;
    }
}
