/*
 * Runs the Visa qVSDC kernel through EntryPoint against a simulated card: an online request, a
 * card decline in the GPO answer, and a card asking for another interface.
 */
package ng.com.gwabs.softpos.kernel.visa;

import static stubs.device.SimulatedCard.assertOnlineWithTerminalData;
import static stubs.device.SimulatedCard.c;
import static stubs.device.SimulatedCard.ok;
import static stubs.device.SimulatedCard.p;
import static stubs.device.SimulatedCard.purchase;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import stubs.device.SimulatedCard;
import ng.com.gwabs.softpos.kernel.apdu.ResponseApdu;
import ng.com.gwabs.softpos.kernel.api.AidConfig;
import ng.com.gwabs.softpos.kernel.api.KernelId;
import ng.com.gwabs.softpos.kernel.api.KernelOutcome;
import ng.com.gwabs.softpos.kernel.entry.EntryPoint;
import ng.com.gwabs.softpos.kernel.oda.CapkStore;
import ng.com.gwabs.softpos.kernel.tlv.Tlv;
import ng.com.gwabs.softpos.kernel.tlv.TlvSearch;
import ng.com.gwabs.softpos.kernel.util.Hex;

public class VisaKernelTest {

    private static final String AID = "A0000000031010";

    private static KernelOutcome tap(SimulatedCard card) throws Exception {
        // One Visa AID and one VisaKernel built from the sandbox defaults, so the entry point has
        // only this path.
        EntryPoint entry = new EntryPoint(
                List.of(new AidConfig(Hex.decode(AID), KernelId.VISA, false, 1_000_000, 0, 500_000)),
                List.of(new VisaKernel(VisaConfig.sandboxDefaults(), CapkStore.EMPTY)));
        return entry.process(card, purchase());
    }

    /** A qVSDC card: everything in the GPO answer, no fDDA in the AIP, cryptogram over the PDOL data. */
    private static SimulatedCard card(int cid) {
        // The PDOL 9F66049F02069F37045F2A02 yields 16 bytes of data: TTQ 4, amount 6,
        // unpredictable number 4 and currency 2.
        SimulatedCard card = new SimulatedCard(AID, "VISA", "9F66049F02069F37045F2A02");
        // The whole qVSDC answer comes back in the GPO: AIP, AFL, track 2 data, issuer data, a
        // cryptogram computed over the exact PDOL data sent, the CID as two hex digits and ATC
        // 0001.
        card.onGpo = pdolData -> ok(c(0x77, p(0x82, "0000"), p(0x94, "08010100"),
                p(0x57, SimulatedCard.TRACK2.substring(4)), p(0x9F10, "06010A03A00000"),
                p(0x9F26, Hex.encode(SimulatedCard.cryptogram(pdolData))),
                p(0x9F27, String.format("%02X", cid)), p(0x9F36, "0001")));
        return card;
    }

    @Test
    public void arqcBecomesOnlineRequestWithTerminalData() throws Exception {
        SimulatedCard card = card(0x80);
        KernelOutcome outcome = tap(card);

        List<Tlv> icc = assertOnlineWithTerminalData(outcome);
        assertEquals(KernelOutcome.Cvm.NO_CVM, outcome.cvm());
        byte[] pdolData = card.gpoData().get(0);
        // TTQ with "online cryptogram required" (always online), amount, UN, currency.
        assertEquals("25804000000000001000A1B2C3D40566", Hex.encode(pdolData));
        // The ICC data sent online must carry the card's 9F26 unchanged.
        assertArrayEquals(SimulatedCard.cryptogram(pdolData), TlvSearch.first(icc, 0x9F26).get().value());
    }

    @Test
    public void aacInGpoAnswerDeclines() throws Exception {
        KernelOutcome outcome = tap(card(0x00));

        assertEquals(KernelOutcome.Type.DECLINED, outcome.type());
        // The decline comes from the GPO answer alone; this card sends no 9F6C, and the diagnostic
        // shows CTQ=0000 beside the TTQ that was sent.
        assertEquals("VISA:GPO_AAC_CID=00_CTQ=0000_TTQ=25804000", outcome.diagnosticCode().get());
    }

    @Test
    public void gpo6986AsksForAnotherInterface() throws Exception {
        SimulatedCard card = card(0x80);
        // Status 6986 to GPO, unlike the 6985 the Verve test uses, is taken as a request to use
        // another interface.
        card.onGpo = pdolData -> ResponseApdu.of(new byte[0], 0x6986);
        KernelOutcome outcome = tap(card);

        assertEquals(KernelOutcome.Type.END_APPLICATION, outcome.type());
        assertEquals(KernelOutcome.Reason.TRY_ANOTHER_INTERFACE, outcome.reason().get());
    }
}
