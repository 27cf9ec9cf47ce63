/*
 * Runs one contactless attempt. It selects the PPSE and builds the unfiltered candidate list. For
 * each candidate that has a registered kernel and is within its contactless limit, it selects the
 * ADF and hands the parsed FCI to that kernel. A SELECT_NEXT outcome moves on to the next
 * candidate, and any other outcome is returned at once; when the list runs out, flags gathered
 * during the walk choose between LIMIT_EXCEEDED and NO_APPLICATION_COMPLETED. The AID list and
 * kernel map are fixed at construction and only read afterwards.
 */
package ng.com.gwabs.softpos.kernel.entry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import ng.com.gwabs.softpos.kernel.apdu.Apdus;
import ng.com.gwabs.softpos.kernel.apdu.ResponseApdu;
import ng.com.gwabs.softpos.kernel.api.AidConfig;
import ng.com.gwabs.softpos.kernel.api.ContactlessKernel;
import ng.com.gwabs.softpos.kernel.api.KernelActivation;
import ng.com.gwabs.softpos.kernel.api.KernelId;
import ng.com.gwabs.softpos.kernel.api.KernelOutcome;
import ng.com.gwabs.softpos.kernel.api.TransactionContext;
import ng.com.gwabs.softpos.kernel.tlv.Tlv;
import ng.com.gwabs.softpos.kernel.tlv.TlvParseException;
import ng.com.gwabs.softpos.kernel.transport.CardTransport;
import ng.com.gwabs.softpos.kernel.transport.CardTransportException;

/**
 * The entry point. Selects the PPSE, builds the candidate
 * list, and dispatches the first eligible candidate's kernel, walking the
 * list on {@code SELECT_NEXT}. Returns at the first outcome other than
 * {@code SELECT_NEXT}.
 *
 * <p>"Eligible" means contactless-processable after pre-processing. An
 * over-limit candidate is never presented to its kernel, and the attempt
 * reports {@code LIMIT_EXCEEDED} only when nothing eligible remains.</p>
 */
public final class EntryPoint {

    private final List<AidConfig> terminalAids;
    private final Map<KernelId, ContactlessKernel> kernels;

    public EntryPoint(List<AidConfig> terminalAids, List<ContactlessKernel> kernels) {
        // The AID list is copied before it is wrapped, so later changes to the caller's list are
        // not seen.
        this.terminalAids = Collections.unmodifiableList(new ArrayList<>(terminalAids));
        this.kernels = new EnumMap<>(KernelId.class);
        for (ContactlessKernel k : kernels) {
            // Kernels are keyed by their id; if two share an id, the later one in the list
            // replaces the earlier one.
            this.kernels.put(k.id(), k);
        }
    }

    /** Runs one contactless transaction attempt; a lost card or timeout yields TRY_AGAIN. */
    public KernelOutcome process(CardTransport transport, TransactionContext context) throws CardTransportException {
        try {
            return run(transport, context);
        } catch (CardTransportException e) {
            // A lost card or an exchange timeout maps to TRY_AGAIN;
            // other transport faults propagate to the caller.
            if (e.reason() == CardTransportException.Reason.CARD_LOST
                    || e.reason() == CardTransportException.Reason.TIMEOUT) {
                // A lost card and a timeout are both reported with reason CARD_LOST.
                return KernelOutcome.of(KernelOutcome.Type.TRY_AGAIN, KernelOutcome.Reason.CARD_LOST);
            }
            throw e;
        }
    }

    private KernelOutcome run(CardTransport transport, TransactionContext context) throws CardTransportException {
        ResponseApdu ppse = transport.transceive(Apdus.selectPpse());
        if (!ppse.isSuccess()) {
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.PPSE_NOT_FOUND);
        }
        List<Tlv> directory;
        try {
            directory = ppse.parseTlv();
        } catch (TlvParseException e) {
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.PPSE_MALFORMED);
        } finally {
            // The PPSE response is wiped whether parsing succeeded or failed; from here on only
            // the parsed TLV list is used.
            ppse.wipe();
        }
        // The unfiltered list is used here, so an empty result means there is no AID in common and
        // never means an amount limit was hit.
        List<Candidate> candidates = CandidateListBuilder.matching(directory, terminalAids, context.amountMinor());
        if (candidates.isEmpty()) {
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.NO_MATCHING_AID);
        }
        boolean excludedByLimit = false;
        boolean eligible = false;
        String lastDiagnostic = null;
        for (Candidate c : candidates) {
            ContactlessKernel kernel = kernels.get(c.config().kernelId());
            // A candidate with no registered kernel sets neither flag, so if every candidate is
            // skipped here the result is NO_APPLICATION_COMPLETED without a diagnostic.
            if (kernel == null) continue;
            // An over-limit candidate is never handed to its kernel.
            if (!c.indicators().contactlessAllowed()) {
                excludedByLimit = true;
                continue;
            }
            // Set before SELECT, so a candidate whose select or FCI parse fails still counts as
            // eligible and rules out LIMIT_EXCEEDED.
            eligible = true;
            // Select the application by its full ADF name from the directory.
            ResponseApdu selected = transport.transceive(Apdus.selectByName(c.adfName()));
            if (!selected.isSuccess()) {
                continue; // this application cannot be chosen; try the next
            }
            List<Tlv> fci;
            try {
                fci = selected.parseTlv();
            } catch (TlvParseException e) {
                continue;
            } finally {
                selected.wipe();
            }
            KernelOutcome outcome;
            try {
                // The kernel receives the same transport; a CardTransportException thrown from it
                // is not caught here and reaches process.
                outcome = kernel.process(transport, new KernelActivation(c.config(), fci, context, c.indicators()));
            } catch (RuntimeException e) {
                // A kernel fault ends the application instead of escaping to the caller.
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.KERNEL_ERROR);
            }
            if (outcome.type() != KernelOutcome.Type.SELECT_NEXT) {
                return outcome;
            }
            if (outcome.diagnosticCode().isPresent()) {
                // Each SELECT_NEXT diagnostic overwrites the one before, so only the last one is
                // reported.
                lastDiagnostic = outcome.diagnosticCode().get();
            }
        }
        // LIMIT_EXCEEDED only when every usable candidate was over its limit;
        // otherwise the last kernel diagnostic, if any, is surfaced.
        if (excludedByLimit && !eligible) {
            // Example: one over-limit candidate plus one whose kernel is not registered gives
            // LIMIT_EXCEEDED; one over-limit candidate plus one whose select failed does not.
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.LIMIT_EXCEEDED);
        }
        return lastDiagnostic != null
                ? KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.NO_APPLICATION_COMPLETED, lastDiagnostic)
                : KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.NO_APPLICATION_COMPLETED);
    }
}
