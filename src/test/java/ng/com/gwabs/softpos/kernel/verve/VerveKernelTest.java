/*
 * Runs the Verve kernel through EntryPoint against a simulated card: an online request, a card
 * decline, a card refusing every TTPI so that the entry point moves past the application, and a
 * terminal without online PIN advertising none in the TTQ.
 */
package ng.com.gwabs.softpos.kernel.verve;

import static stubs.device.SimulatedCard.assertOnlineWithTerminalData;
import static stubs.device.SimulatedCard.c;
import static stubs.device.SimulatedCard.ok;
import static stubs.device.SimulatedCard.p;
import static stubs.device.SimulatedCard.purchase;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.device.SimulatedCard;
import ng.com.gwabs.softpos.kernel.apdu.ResponseApdu;
import ng.com.gwabs.softpos.kernel.api.AidConfig;
import ng.com.gwabs.softpos.kernel.api.KernelId;
import ng.com.gwabs.softpos.kernel.api.KernelOutcome;
import ng.com.gwabs.softpos.kernel.entry.EntryPoint;
import ng.com.gwabs.softpos.kernel.oda.CapkStore;
import ng.com.gwabs.softpos.kernel.util.Hex;

/**
 * Each test builds a fresh EntryPoint around one VerveKernel, so nothing carries over between
 * taps.
 */
public class VerveKernelTest {

    private static final String AID = "A0000003710001";

    private static KernelOutcome tap(SimulatedCard card) throws Exception {
        return tap(card, VerveConfig.sandboxDefaults());
    }

    private static KernelOutcome tap(SimulatedCard card, VerveConfig config) throws Exception {
        // A single AID entry mapped to KernelId.VERVE beside a single Verve kernel leaves the
        // entry point no other path to pick.
        EntryPoint entry = new EntryPoint(
                List.of(new AidConfig(Hex.decode(AID), KernelId.VERVE, false, 1_000_000, 0, 500_000)),
                List.of(new VerveKernel(config, CapkStore.EMPTY)));
        return entry.process(card, purchase());
    }

    /** A card without CDA in its AIP whose PDOL asks for the TTPI. */
    private static SimulatedCard card(int cid) {
        // The PDOL C7049F02069F3704 asks for 4 bytes of C7, 6 of amount 9F02 and 4 of 9F37, so
        // each GPO carries 14 bytes of data with the TTPI first.
        SimulatedCard card = new SimulatedCard(AID, "VERVE", "C7049F02069F3704");
        card.onGpo = pdolData -> ok(c(0x77, p(0x82, "0000"), p(0x94, "08010100")));
        // The CID passed in comes back in the GENERATE AC answer, which is how each test chooses
        // an online request or a decline.
        card.onGenerateAc = (p1, cdolData) -> SimulatedCard.generateAcAnswer(cid, cdolData);
        return card;
    }

    @Test
    public void arqcBecomesOnlineRequestWithTerminalData() throws Exception {
        SimulatedCard card = card(0x80);
        KernelOutcome outcome = tap(card);

        assertOnlineWithTerminalData(outcome);
        assertEquals(KernelOutcome.Cvm.NO_CVM, outcome.cvm());
        // The first TTPI candidate, then amount and unpredictable number.
        assertEquals("25804000000000001000A1B2C3D4", Hex.encode(card.gpoData().get(0)));
    }

    @Test
    public void aacDeclinesWithDiagnostic() throws Exception {
        KernelOutcome outcome = tap(card(0x00));

        assertEquals(KernelOutcome.Type.DECLINED, outcome.type());
        // The diagnostic carries the kernel name, the failing step, the CID the card returned and
        // the terminal's TVR.
        assertEquals("VERVE:GENAC_AAC_CID=00_TVR=8000008000", outcome.diagnosticCode().get());
    }

    @Test
    public void everyTtpiRefusedMovesToNextApplication() throws Exception {
        SimulatedCard card = card(0x80);
        // Every GPO now fails with 6985 whatever the PDOL data, so the kernel works through all
        // its TTPI candidates.
        card.onGpo = pdolData -> ResponseApdu.of(new byte[0], 0x6985);
        KernelOutcome outcome = tap(card);

        // A refusal of every candidate ends the application instead of declining, which lets the
        // entry point move past it.
        assertEquals(KernelOutcome.Type.END_APPLICATION, outcome.type());
        assertEquals(KernelOutcome.Reason.NO_APPLICATION_COMPLETED, outcome.reason().get());
        // TRIED=4 matches the four GPO commands recorded below, and the PDOL tags appear in the
        // order the card asked for them.
        assertEquals("VERVE:GPO_SW=6985_ALL_TTPI_REJECTED_PDOL=C7-9F02-9F37_TRIED=4",
                outcome.diagnosticCode().get());
        List<String> ttpis = new ArrayList<>();
        for (byte[] gpo : card.gpoData()) {
            // The first 8 hex characters are the 4-byte TTPI, because C7 leads this card's PDOL.
            ttpis.add(Hex.encode(gpo).substring(0, 8));
        }
        // Candidates are tried in this fixed order, and the first is the one an accepting card
        // sees.
        assertEquals(List.of("25804000", "27804000", "36804000", "26004000"), ttpis);
    }

    @Test
    public void ttqAdvertisesNoOnlinePinWhenTheTerminalHasNone() throws Exception {
        VerveConfig noOnlinePin = new VerveConfig(Hex.decode("0048C8"), Hex.decode("6000F0F000"), 0x21,
                Hex.decode("0002"), null, Hex.decode("0000000000"), List.of(Hex.decode("26004000")), false, true, true);
        // This card's PDOL starts with 9F66, so the first byte of each GPO's data is TTQ byte 1
        // rather than a TTPI byte.
        SimulatedCard card = new SimulatedCard(AID, "VERVE", "9F66049F02069F3704");
        card.onGpo = pdolData -> ResponseApdu.of(new byte[0], 0x6985);
        tap(card, noOnlinePin);

        // Every TTQ candidate tried leaves byte 1's online-PIN bit clear.
        assertEquals(4, card.gpoData().size());
        for (byte[] gpo : card.gpoData()) {
            // Bit 0x04 of that first byte must be clear in every attempt; the hex of the GPO data
            // names the failing attempt.
            assertEquals(Hex.encode(gpo), 0, gpo[0] & 0x04);
        }
    }
}
