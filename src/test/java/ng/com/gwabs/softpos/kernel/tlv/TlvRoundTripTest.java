/*
 * BER-TLV parse and encode: a nested FCI with a long-form length survives a round trip, and
 * malformed input is refused.
 */
package ng.com.gwabs.softpos.kernel.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import ng.com.gwabs.softpos.kernel.util.Hex;

public class TlvRoundTripTest {

    @Test
    public void nestedTemplatesRoundTrip() {
        String issuerData = "AB".repeat(200); // 200 bytes: length 81 C8
        byte[] fci = Hex.decode("6F81EC" + "8407A0000000031010" + "A581E0" + "500456495341"
                + "9F38039F6604" + "BF0C81D0" + "9F4D81C8" + issuerData + "9F5A0100");

        List<Tlv> parsed = TlvParser.parse(fci);

        assertEquals(1, parsed.size());
        Tlv proprietary = parsed.get(0).children().get(1);
        assertEquals(0xA5, proprietary.tag());
        assertTrue(proprietary.isConstructed());
        Tlv pdol = proprietary.children().get(1);
        assertEquals(0x9F38, pdol.tag());
        assertArrayEquals(Hex.decode("9F6604"), pdol.value());
        assertEquals(200, proprietary.children().get(2).children().get(0).length());
        assertArrayEquals(fci, TlvEncoder.encodeAll(parsed));
    }

    @Test
    public void malformedInputIsRefused() {
        String tooDeep = "7000";
        for (int i = 0; i < TlvParser.MAX_DEPTH - 1; i++) {
            tooDeep = "70" + String.format("%02X", tooDeep.length() / 2) + tooDeep;
        }
        // Value past the end, indefinite length, truncated tag, nesting one level too deep.
        for (String bad : new String[] {"5A0512345678", "6F80", "9F", tooDeep}) {
            assertThrows(bad, TlvParseException.class, () -> TlvParser.parse(Hex.decode(bad)));
        }
    }
}
