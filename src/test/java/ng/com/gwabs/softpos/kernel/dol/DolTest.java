/*
 * DOL parsing and data building: numeric values right-aligned or cut on the left, other values
 * left-aligned, missing values zero-filled; a truncated DOL is refused.
 */
package ng.com.gwabs.softpos.kernel.dol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import ng.com.gwabs.softpos.kernel.tlv.TlvParseException;
import ng.com.gwabs.softpos.kernel.util.Hex;

public class DolTest {

    @Test
    public void buildsDataInListOrder() {
        List<DolEntry> pdol = Dol.parse(Hex.decode("9F6604" + "9F0204" + "5F2A03" + "9F3702" + "DF811B01"));

        assertEquals(5, pdol.size());
        assertEquals(0xDF811B, pdol.get(4).tag());
        byte[] data = Dol.build(pdol, Map.of(
                0x9F66, Hex.decode("3600400000"),      // longer, not numeric: cut on the right
                0x9F02, Hex.decode("000000001000"),    // numeric: keeps the rightmost bytes
                0x5F2A, Hex.decode("0566"),            // numeric, shorter: zeros on the left
                0x9F37, Hex.decode("AB")));            // not numeric, shorter: zeros on the right
        assertEquals("36004000" + "00001000" + "000566" + "AB00" + "00", Hex.encode(data));
    }

    @Test
    public void truncatedDolIsRefused() {
        assertThrows(TlvParseException.class, () -> Dol.parse(Hex.decode("9F02069F")));
        assertThrows(TlvParseException.class, () -> Dol.parse(Hex.decode("9F02")));
    }
}
