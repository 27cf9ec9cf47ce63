/*
 * PAN masking of packed BCD: first six and last four digits kept, F padding skipped; PANs outside
 * 12 to 19 digits or with a non-decimal nibble give null.
 */
package ng.com.gwabs.softpos.crypto

import ng.com.gwabs.softpos.kernel.util.Hex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PanMaskingTest {

    @Test
    fun keepsFirstSixAndLastFour() {
        assertEquals("411111******1111", PanMasking.mask(Hex.decode("4111111111111111")))
        assertEquals("476173*********0119", PanMasking.mask(Hex.decode("4761739001010110119F"))) // odd, F-padded
    }

    @Test
    fun malformedPansGiveNull() {
        for (bad in listOf("41111111111F", "41111111111111111111", "4111111111111D11")) {
            assertNull(bad, PanMasking.mask(Hex.decode(bad)))
        }
    }
}
