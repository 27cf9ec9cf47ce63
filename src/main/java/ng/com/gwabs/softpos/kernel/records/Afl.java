/*
 * Decodes the four-byte groups of an Application File Locator into entries giving a short file
 * identifier, a first and last record number, and how many leading records take part in offline
 * data authentication. parse checks every group and the running record total before it returns an
 * unmodifiable list. Any breach throws TlvParseException with the offset of the offending byte.
 */
package ng.com.gwabs.softpos.kernel.records;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ng.com.gwabs.softpos.kernel.tlv.TlvParseException;

/** Parser for the Application File Locator (tag '94'/0x94). */
public final class Afl {
  private Afl() {}

  /**
   * Upper bound on the total number of records named across all entries, checked cumulatively in
   * parse.
   */
  public static final int MAX_RECORDS = 32;

  public static final class Entry {
    private final int sfi, first, last, odaCount;

    Entry(int sfi, int first, int last, int odaCount) {
      this.sfi = sfi;
      this.first = first;
      this.last = last;
      this.odaCount = odaCount;
    }

    public int sfi() {
      return sfi;
    }

    public int first() {
      return first;
    }

    public int last() {
      return last;
    }

    public int odaCount() {
      return odaCount;
    }

    /** Whether the given record number is within this entry's ODA record range. */
    public boolean isOda(int number) {
      // Counts from first: with first 2 and odaCount 1, record 2 gives 0 < 1 and record 3 gives 1
      // < 1, so only record 2 counts as ODA.
      return number - first < odaCount;
    }

    @Override
    public String toString() {
      return "Afl.Entry{sfi=" + sfi + ", " + first + ".." + last + ", oda=" + odaCount + "}";
    }
  }

  /** Parses the AFL value bytes into validated entries. */
  public static List<Entry> parse(byte[] afl) {
    if (afl == null || afl.length == 0 || afl.length % 4 != 0) {
      throw new TlvParseException("AFL length not a multiple of 4", afl == null ? 0 : afl.length);
    }
    List<Entry> out = new ArrayList<>();
    int records = 0;
    for (int i = 0; i < afl.length; i += 4) {
      // The SFI sits in the top five bits, so byte 0x08 gives 0x08 >> 3 = 1; the low three bits
      // must be zero, which is checked below.
      int sfi = (afl[i] & 0xFF) >> 3;
      int first = afl[i + 1] & 0xFF;
      int last = afl[i + 2] & 0xFF;
      int oda = afl[i + 3] & 0xFF;
      if ((afl[i] & 0x07) != 0 || sfi < 1 || sfi > 30) {
        throw new TlvParseException("AFL SFI out of range", i);
      }
      if (first < 1 || last < first || last > 254) {
        throw new TlvParseException("AFL record range invalid", i + 1);
      }
      // Example: group 08 01 03 02 passes, because its 2 ODA records fit within the three records
      // 1..3.
      if (oda > last - first + 1) {
        throw new TlvParseException("AFL ODA count exceeds range", i + 3);
      }
      records += last - first + 1;
      if (records > MAX_RECORDS) {
        throw new TlvParseException("AFL names too many records", i);
      }
      out.add(new Entry(sfi, first, last, oda));
    }
    return Collections.unmodifiableList(out);
  }
}
