/*
 * Serialises Tlv trees in two passes: encodedSize totals the output size, then write fills one
 * preallocated array depth-first. Each node is written as a big-endian tag and a definite length,
 * followed by either its children or its primitive value. The (tag, value) overload either wraps
 * raw bytes under a constructed tag as given or builds a primitive Tlv.
 */
package ng.com.gwabs.softpos.kernel.tlv;

import java.util.Collections;
import java.util.List;

/**
 * Serialises {@link Tlv} objects and builds TLV.
 */
public final class TlvEncoder {

    private TlvEncoder() {}

    /**
     * Encodes a single TLV object.
     *
     * @return A byte array
     */
    public static byte[] encode(Tlv tlv) {
        return encodeAll(Collections.singletonList(tlv));
    }

    /**
     * Convenience method for encoding a primitive or constructed tag with the given value.
     *
     * @return A byte array
     */
    public static byte[] encode(int tag, byte[] value) {
        if (Tags.isConstructed(tag)) {
            // The value bytes are copied under the header exactly as given, without being parsed
            // into children.
            byte[] out = new byte[headerSize(tag, value.length) + value.length];
            int pos = writeHeader(out, 0, tag, value.length);
            System.arraycopy(value, 0, out, pos, value.length);
            return out;
        }

        return encode(Tlv.primitive(tag, value));
    }
    public static byte[] encodeAll(List<Tlv> items) {
        int size = 0;

        for (Tlv t : items) size += t.encodedSize();

        // The array is sized exactly from encodedSize, so the header layout here and in
        // Tlv.encodedSize must agree for write to end at size.
        byte[] out = new byte[size];
        int pos = 0;

        for (Tlv t : items) {
            pos = write(out, pos, t);
        }

        return out;
    }

    private static int write(byte[] out, int pos, Tlv t) {
        int len = t.length();
        pos = writeHeader(out, pos, t.tag(), len);
        if (t.isConstructed()) {
            for (Tlv c : t.children()) pos = write(out, pos, c);
        } else {
            pos = t.copyValueTo(out, pos);
        }
        return pos;
    }

    private static int headerSize(int tag, int len) {
        return Tags.byteCount(tag) + (len < 0x80 ? 1 : (len <= 0xFF ? 2 : 3));
    }

    private static int writeHeader(byte[] out, int pos, int tag, int len) {
        int tagBytes = Tags.byteCount(tag);
        for (int k = tagBytes - 1; k >= 0; k--) out[pos++] = (byte) (tag >>> (8 * k));
        // Example: length 5 is written as 05, 200 as 81 C8 and 300 as 82 01 2C.
        if (len < 0x80) out[pos++] = (byte) len;
        else if (len <= 0xFF) {
            out[pos++] = (byte) 0x81;
            out[pos++] = (byte) len;
        } else if (len <= 0xFFFF) {
            out[pos++] = (byte) 0x82;
            out[pos++] = (byte) (len >>> 8);
            out[pos++] = (byte) len;
        } else {
            throw new IllegalArgumentException("Value too long for EMV TLV");
        }
        return pos;
    }
}
