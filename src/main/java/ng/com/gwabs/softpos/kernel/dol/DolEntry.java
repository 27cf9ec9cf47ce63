/*
 * Holds one requested tag and its byte length, which is limited to 0–255 because parse reads the
 * length from a single byte.
 */
package ng.com.gwabs.softpos.kernel.dol;

public final class DolEntry {
    private final int tag;
    private final int length;
    public DolEntry(int tag, int length) {
        if (length < 0 || length > 255) throw new IllegalArgumentException("DOL length out of range");
        this.tag = tag;
        this.length = length;
    }
    public int tag() { return tag; }
    public int length() { return length; }
}
