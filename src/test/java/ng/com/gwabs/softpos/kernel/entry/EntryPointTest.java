/*
 * Candidate list building from a PPSE answer and the entry point's dispatch over it, with stub
 * kernels, plus the entry point's own end-of-application paths.
 */
package ng.com.gwabs.softpos.kernel.entry;

import static stubs.device.SimulatedCard.c;
import static stubs.device.SimulatedCard.ok;
import static stubs.device.SimulatedCard.p;
import static stubs.device.SimulatedCard.purchase;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ng.com.gwabs.softpos.kernel.apdu.Apdus;
import ng.com.gwabs.softpos.kernel.apdu.ResponseApdu;
import ng.com.gwabs.softpos.kernel.api.AidConfig;
import ng.com.gwabs.softpos.kernel.api.ContactlessKernel;
import ng.com.gwabs.softpos.kernel.api.KernelActivation;
import ng.com.gwabs.softpos.kernel.api.KernelId;
import ng.com.gwabs.softpos.kernel.api.KernelOutcome;
import ng.com.gwabs.softpos.kernel.tlv.Tlv;
import ng.com.gwabs.softpos.kernel.transport.CardTransport;
import ng.com.gwabs.softpos.kernel.transport.CardTransportException;
import ng.com.gwabs.softpos.kernel.util.Hex;

/**
 * Stub kernels record which AID they were activated on, so the tests check candidate order and
 * whether any kernel ran at all.
 */
public class EntryPointTest {

    private static final String VISA = "A0000000031010";
    private static final String MC = "A0000000041010";

    /** Visa with priority 2, then Mastercard with priority 1 requesting kernel 2. */
    private static final Tlv PPSE = c(0x6F, p(0x84, Hex.encode(Apdus.PPSE_NAME)), c(0xA5, c(0xBF0C,
            c(0x61, p(0x4F, VISA), p(0x87, "02")),
            c(0x61, p(0x4F, MC), p(0x87, "01"), p(0x9F2A, "02")))));

    /**
     * Only the AID, the kernel and the transaction limit vary; the flag and the other two amounts
     * stay fixed for every row.
     */
    private static AidConfig aid(String hex, KernelId kernel, long transactionLimit) {
        return new AidConfig(Hex.decode(hex), kernel, false, transactionLimit, 0, 500_000);
    }

    /** A kernel that records the AID it was given and answers with {@code outcome}. */
    private static ContactlessKernel kernel(KernelId id, KernelOutcome outcome, List<String> seen) {
        // All stubs in a test append to the same seen list, so its order is the order of kernel
        // activations.
        return new ContactlessKernel() {
            @Override
            public KernelId id() {
                return id;
            }

            @Override
            public KernelOutcome process(CardTransport card, KernelActivation activation) {
                seen.add(Hex.encode(activation.selectedDfName()));
                return outcome;
            }
        };
    }

    /** A card answering the PPSE and a SELECT of either AID with a bare FCI. */
    private static ResponseApdu answer(byte[] selectName) {
        // Any name other than the PPSE gets a bare FCI echoing that name, so a SELECT of any AID
        // succeeds, even one the PPSE does not list.
        String name = Hex.encode(selectName);
        return name.equals(Hex.encode(Apdus.PPSE_NAME)) ? ok(PPSE) : ok(c(0x6F, p(0x84, name)));
    }

    @Test
    public void candidatesFollowPriorityAndKernelRequest() {
        // Priority 87 orders Mastercard (01) before Visa (02); the Mastercard entry requests
        // kernel 02 through 9F2A, so of its two config rows only the Mastercard one survives,
        // while the Visa entry requests nothing and keeps its row.
        List<Candidate> candidates = CandidateListBuilder.build(List.of(PPSE),
                List.of(aid(VISA, KernelId.VISA, 1_000_000), aid(MC, KernelId.MASTERCARD, 1_000_000),
                        aid(MC, KernelId.VISA, 1_000_000)), 1000);

        // Mastercard first by priority; the row pairing the Mastercard AID with the Visa kernel
        // fails the kernel 2 request.
        assertEquals(2, candidates.size());
        assertEquals(MC, Hex.encode(candidates.get(0).adfName()));
        assertEquals(KernelId.MASTERCARD, candidates.get(0).config().kernelId());
        assertEquals(VISA, Hex.encode(candidates.get(1).adfName()));
    }

    @Test
    public void selectNextMovesToTheFollowingCandidate() throws Exception {
        List<String> seen = new ArrayList<>();
        // The kernel list order does not set the call order; the candidate order from the PPSE
        // does.
        EntryPoint entry = new EntryPoint(
                List.of(aid(VISA, KernelId.VISA, 1_000_000), aid(MC, KernelId.MASTERCARD, 1_000_000)),
                List.of(kernel(KernelId.MASTERCARD, KernelOutcome.of(KernelOutcome.Type.SELECT_NEXT,
                                KernelOutcome.Reason.CARD_DECLINED), seen),
                        kernel(KernelId.VISA, KernelOutcome.of(KernelOutcome.Type.DECLINED,
                                KernelOutcome.Reason.CARD_DECLINED), seen)));

        KernelOutcome outcome = entry.process(command -> answer(command.data()), purchase());

        assertEquals(KernelOutcome.Type.DECLINED, outcome.type());
        // The Mastercard stub answered SELECT_NEXT, so the entry point went on to Visa, whose
        // DECLINED became the final outcome.
        assertEquals(List.of(MC, VISA), seen);
    }

    @Test
    public void endsWithoutAKernelRun() throws Exception {
        List<String> seen = new ArrayList<>();
        ContactlessKernel visa = kernel(KernelId.VISA, KernelOutcome.of(KernelOutcome.Type.DECLINED,
                KernelOutcome.Reason.CARD_DECLINED), seen);
        EntryPoint entry = new EntryPoint(List.of(aid(VISA, KernelId.VISA, 1_000_000)), List.of(visa));

        // 6A82 answers the PPSE SELECT, so no candidate list is ever built.
        assertEquals(KernelOutcome.Reason.PPSE_NOT_FOUND, entry.process(
                command -> ResponseApdu.of(new byte[0], 0x6A82), purchase()).reason().get());
        // The card would select this AID, but the PPSE does not list it, so no candidate matches.
        assertEquals(KernelOutcome.Reason.NO_MATCHING_AID, new EntryPoint(
                List.of(aid("A0000000999999", KernelId.VISA, 1_000_000)), List.of(visa))
                .process(command -> answer(command.data()), purchase()).reason().get());
        // A limit of 500 sits below the purchase() amount, so the Visa candidate is dropped before
        // activation.
        assertEquals(KernelOutcome.Reason.LIMIT_EXCEEDED, new EntryPoint(
                List.of(aid(VISA, KernelId.VISA, 500)), List.of(visa))
                .process(command -> answer(command.data()), purchase()).reason().get());
        // The first command already throws CARD_LOST, which comes back as TRY_AGAIN instead of an
        // exception.
        KernelOutcome lost = entry.process(command -> {
            throw new CardTransportException(CardTransportException.Reason.CARD_LOST);
        }, purchase());
        assertEquals(KernelOutcome.Type.TRY_AGAIN, lost.type());
        // Every EntryPoint above shares the visa stub, so the empty list shows that none of the
        // four paths reached a kernel.
        assertEquals(List.of(), seen);
    }
}
