/*
 * Runs the Mastercard kernel through EntryPoint against a simulated card: GENERATE AC answered
 * with an ARQC (online request) or an AAC (decline), GPO answered with 6986, and the cardholder
 * verification an amount over the CVM limit takes from the card.
 */
package ng.com.gwabs.softpos.kernel.mastercard;

import static stubs.device.SimulatedCard.assertOnlineWithTerminalData;
import static stubs.device.SimulatedCard.c;
import static stubs.device.SimulatedCard.ok;
import static stubs.device.SimulatedCard.p;
import static stubs.device.SimulatedCard.purchase;
import static stubs.device.SimulatedCard.tlvs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

import stubs.device.SimulatedCard;
import ng.com.gwabs.softpos.kernel.apdu.ResponseApdu;
import ng.com.gwabs.softpos.kernel.api.AidConfig;
import ng.com.gwabs.softpos.kernel.api.KernelId;
import ng.com.gwabs.softpos.kernel.api.KernelOutcome;
import ng.com.gwabs.softpos.kernel.api.TransactionContext;
import ng.com.gwabs.softpos.kernel.api.TransactionType;
import ng.com.gwabs.softpos.kernel.entry.EntryPoint;
import ng.com.gwabs.softpos.kernel.oda.CapkStore;
import ng.com.gwabs.softpos.kernel.tlv.Tlv;
import ng.com.gwabs.softpos.kernel.tlv.TlvSearch;
import ng.com.gwabs.softpos.kernel.util.Hex;

public class MastercardKernelTest {

    private static final String AID = "A0000000041010";

    /** P1 and CDOL data of the last GENERATE AC. */
    private int generateAcP1;
    private byte[] generateAcData;

    private static KernelOutcome tap(SimulatedCard card) throws Exception {
        return tap(card, purchase());
    }

    private static KernelOutcome tap(SimulatedCard card, TransactionContext context) throws Exception {
        EntryPoint entry = new EntryPoint(
                List.of(new AidConfig(Hex.decode(AID), KernelId.MASTERCARD, false, 1_000_000, 0, 500_000)),
                List.of(new MastercardKernel(MastercardConfig.sandboxDefaults(), CapkStore.EMPTY)));
        return entry.process(card, context);
    }

    /** An EMV-mode card without CDA in its AIP, answering GENERATE AC with {@code cid}. */
    private SimulatedCard card(int cid) {
        SimulatedCard card = new SimulatedCard(AID, "MASTERCARD", "9F3501");
        card.onGpo = pdolData -> ok(c(0x77, p(0x82, "0080"), p(0x94, "08010100")));
        card.onGenerateAc = (p1, cdolData) -> {
            generateAcP1 = p1;
            generateAcData = cdolData;
            return SimulatedCard.generateAcAnswer(cid, cdolData);
        };
        return card;
    }

    @Test
    public void arqcBecomesOnlineRequestWithTerminalData() throws Exception {
        KernelOutcome outcome = tap(card(0x80));

        List<Tlv> icc = assertOnlineWithTerminalData(outcome);
        assertEquals(KernelOutcome.Cvm.NO_CVM, outcome.cvm());
        assertEquals(0x80, generateAcP1);
        assertArrayEquals(SimulatedCard.cryptogram(generateAcData), TlvSearch.first(icc, 0x9F26).get().value());
        // The TVR sent in CDOL1 (ODA not performed, floor limit exceeded) is the one in the record.
        assertEquals("8000008000", Hex.encode(TlvSearch.first(icc, 0x95).get().value()));
        assertTrue(TlvSearch.first(icc, 0x9F34).isPresent());
    }

    @Test
    public void aacDeclinesWithDiagnostic() throws Exception {
        KernelOutcome outcome = tap(card(0x00));

        assertEquals(KernelOutcome.Type.DECLINED, outcome.type());
        assertEquals(KernelOutcome.Reason.CARD_DECLINED, outcome.reason().get());
        assertEquals("MC:GENAC_AAC_CID=00_P1=80_TVR=8000008000_9F34=NONE_AIP=0080_IAD=0110A00000",
                outcome.diagnosticCode().get());
    }

    @Test
    public void gpo6986AsksForAnotherInterface() throws Exception {
        SimulatedCard card = card(0x80);
        card.onGpo = pdolData -> ResponseApdu.of(new byte[0], 0x6986);
        KernelOutcome outcome = tap(card);

        assertEquals(KernelOutcome.Type.END_APPLICATION, outcome.type());
        assertEquals(KernelOutcome.Reason.TRY_ANOTHER_INTERFACE, outcome.reason().get());
        assertEquals("MC:GPO_SW=6986", outcome.diagnosticCode().get());
    }

    @Test
    public void overTheCvmLimitTheCardsCvmListGivesOnlinePin() throws Exception {
        TransactionContext overLimit = new TransactionContext(600_000, 566, 566, TransactionType.PURCHASE,
                LocalDate.of(2025, 6, 1), SimulatedCard.UN);
        String record = SimulatedCard.TRACK2 + SimulatedCard.PAN + "5F24033012315F3401018C1B" + SimulatedCard.CDOL1;

        // AIP: cardholder verification supported; CVM list: online PIN if the terminal supports it.
        SimulatedCard card = card(0x80);
        card.onGpo = pdolData -> ok(c(0x77, p(0x82, "1080"), p(0x94, "08010100")));
        card.records.put(1 << 8 | 1, c(0x70, tlvs(record + "8E0A" + "0000000000000000" + "0203")));
        KernelOutcome pin = tap(card, overLimit);
        assertEquals(KernelOutcome.Type.ONLINE_REQUEST, pin.type());
        assertEquals(KernelOutcome.Cvm.ONLINE_PIN, pin.cvm());

        // The same card without its CVM list, and a card whose AIP has no cardholder verification.
        card.records.put(1 << 8 | 1, c(0x70, tlvs(record)));
        assertEquals("MC:CVM_LIST_MISSING", tap(card, overLimit).diagnosticCode().get());
        assertEquals("MC:CVM_NOT_SUPPORTED_AIP=0080", tap(card(0x80), overLimit).diagnosticCode().get());
    }
}
