/*
 * CVM list evaluation: the first rule the terminal can perform wins, an amount condition is
 * honoured, and a list ending in signature or offline PIN fails with the request reported.
 */
package ng.com.gwabs.softpos.kernel.cvm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ng.com.gwabs.softpos.kernel.util.Hex;

public class CvmListTest {

    private static final CvmList.Capabilities ONLINE_PIN_ONLY = new CvmList.Capabilities(true, false, false);
    private static final CvmList.Capabilities NO_CVM_ONLY = new CvmList.Capabilities(false, false, true);

    private static CvmList.Context amount(long minor) {
        return new CvmList.Context(minor, 566, 566, false, false, false);
    }

    @Test
    public void firstPerformableRuleIsSelected() {
        // X = 5000: online PIN when amount >= X (continue on failure), else No CVM.
        byte[] list = Hex.decode("00001388" + "00000000" + "4207" + "1F03");

        CvmList.Result above = CvmList.process(list, ONLINE_PIN_ONLY, amount(6000));
        assertEquals(CvmList.Selected.ONLINE_PIN, above.selected);
        assertArrayEquals(Hex.decode("420700"), above.cvmResults);
        assertEquals(0x04, above.tvrByte3Bits);

        CvmList.Result below = CvmList.process(list, NO_CVM_ONLY, amount(100));
        assertEquals(CvmList.Selected.NO_CVM, below.selected);
        assertArrayEquals(Hex.decode("1F0302"), below.cvmResults);
    }

    @Test
    public void unperformableListsFail() {
        CvmList.Result signature = CvmList.process(Hex.decode("0000000000000000" + "1E00"),
                ONLINE_PIN_ONLY, amount(100));
        assertEquals(CvmList.Selected.SIGNATURE_NOT_SUPPORTED, signature.selected);
        assertArrayEquals(Hex.decode("1E0001"), signature.cvmResults);
        assertEquals(0x80, signature.tvrByte3Bits);

        // Enciphered offline PIN with continue, then nothing else: no rule succeeds.
        CvmList.Result offlinePin = CvmList.process(Hex.decode("0000000000000000" + "4400"),
                ONLINE_PIN_ONLY, amount(100));
        assertEquals(CvmList.Selected.FAILED, offlinePin.selected);
        assertTrue(offlinePin.offlinePinRequested);
        assertArrayEquals(Hex.decode("3F0001"), offlinePin.cvmResults);
    }
}
