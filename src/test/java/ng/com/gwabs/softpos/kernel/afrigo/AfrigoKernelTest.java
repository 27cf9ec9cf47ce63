/*
 * Runs the Afrigo kernel through EntryPoint against a simulated card: an online request, a card
 * decline, and a card refusing every TTQ so that the entry point moves past the application.
 */
package ng.com.gwabs.softpos.kernel.afrigo;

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

/**
 * Each test builds a fresh EntryPoint through tap() with a single Afrigo AID and an empty CAPK
 * store, and scripts the card's GPO and GENERATE AC answers through the SimulatedCard callbacks.
 */
public class AfrigoKernelTest {

    private static final String AID = "A0000008910101";

    private static KernelOutcome tap(SimulatedCard card) throws Exception {
        // The fourth AidConfig argument, 1_000_000, is the transaction limit, as in
        // EntryPointTest; purchase() stays under it, so the entry point hands the card to the
        // Afrigo kernel.
        EntryPoint entry = new EntryPoint(
                List.of(new AidConfig(Hex.decode(AID), KernelId.AFRIGO, false, 1_000_000, 0, 500_000)),
                List.of(new AfrigoKernel(CapkStore.EMPTY)));
        return entry.process(card, purchase());
    }

    /** A card without CDA in its AIP whose PDOL asks for the TTQ, the TTPI and the terminal type. */
    private static SimulatedCard card(int cid) {
        // The PDOL asks for 9F66 (4 bytes), C7 (4 bytes) and 9F35 (1 byte), so each GPO carries 9
        // bytes of PDOL data.
        SimulatedCard card = new SimulatedCard(AID, "AFRIGO", "9F6604C7049F3501");
        // AIP 0000 sets no capability bits, CDA included; AFL 08010100 names SFI 1, record 1 only,
        // with no record for offline authentication.
        card.onGpo = pdolData -> ok(c(0x77, p(0x82, "0000"), p(0x94, "08010100")));
        // A CID of 0x80 makes the answer an ARQC and 0x00 an AAC.
        card.onGenerateAc = (p1, cdolData) -> SimulatedCard.generateAcAnswer(cid, cdolData);
        return card;
    }

    @Test
    public void arqcBecomesOnlineRequestWithTerminalData() throws Exception {
        SimulatedCard card = card(0x80);
        KernelOutcome outcome = tap(card);

        List<Tlv> icc = assertOnlineWithTerminalData(outcome);
        // TTQ, TTPI (no CVM required), terminal type.
        assertEquals("268040008000000021", Hex.encode(card.gpoData().get(0)));
        assertArrayEquals(Hex.decode("0048C8"), TlvSearch.first(icc, 0x9F33).get().value());
    }

    @Test
    public void aacDeclinesWithDiagnostic() throws Exception {
        KernelOutcome outcome = tap(card(0x00));

        assertEquals(KernelOutcome.Type.DECLINED, outcome.type());
        // TVR 8000008000 carries two bits: offline data authentication not performed in byte 1,
        // and floor limit exceeded in byte 4.
        assertEquals("AFRIGO:GENAC_AAC_CID=00_TVR=8000008000", outcome.diagnosticCode().get());
    }

    @Test
    public void everyTtqRefusedMovesToNextApplication() throws Exception {
        SimulatedCard card = card(0x80);
        // Every GPO now fails with 6985, whatever TTQ the kernel sends.
        card.onGpo = pdolData -> ResponseApdu.of(new byte[0], 0x6985);
        KernelOutcome outcome = tap(card);

        assertEquals(KernelOutcome.Type.END_APPLICATION, outcome.type());
        assertEquals(KernelOutcome.Reason.NO_APPLICATION_COMPLETED, outcome.reason().get());
        assertEquals("AFRIGO:GPO_SW=6985", outcome.diagnosticCode().get());
        // Four GPO commands, each recorded by the card, went out before the kernel gave up the
        // application.
        assertEquals(4, card.gpoData().size());
    }
}
