/*
 * Turns a parsed PPSE response into an ordered candidate list. It walks FCI templates for the PPSE
 * down to their directory entries and pairs each entry with every terminal AID configuration whose
 * AID and kernel request fit. It then computes pre-processing indicators for the amount and sorts
 * the result by priority. build drops candidates for which contactless is not allowed, while
 * matching keeps them; no state is kept between calls.
 */
package ng.com.gwabs.softpos.kernel.entry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ng.com.gwabs.softpos.kernel.apdu.Apdus;
import ng.com.gwabs.softpos.kernel.api.AidConfig;
import ng.com.gwabs.softpos.kernel.api.KernelId;
import ng.com.gwabs.softpos.kernel.api.PreProcessingIndicators;
import ng.com.gwabs.softpos.kernel.tlv.Tlv;
import ng.com.gwabs.softpos.kernel.util.Bytes;

/**
 * Builds the Candidate List from the PPSE response: match
 * card directory entries (tag '61', ADF Name '4F') against configured AIDs, honour the
 * Kernel ID ('9F2A') request, order by Priority ('87'), and attach per-application
 * pre-processing indicators.
 */
public final class CandidateListBuilder {

    private CandidateListBuilder() {
    }

    /** Candidates that are contactless-processable, highest priority first. */
    public static List<Candidate> build(List<Tlv> ppseResponse, List<AidConfig> terminalAids, long amountMinor) {
        List<Candidate> ordered = matching(ppseResponse, terminalAids, amountMinor);
        // Removal keeps the sorted order of the remaining candidates; if every candidate is over
        // its limit, the list comes back empty.
        ordered.removeIf(c -> !c.indicators().contactlessAllowed());
        return ordered;
    }

    /**
     * The same matching, but without the contactless-eligibility filter: a
     * candidate over its contactless limit is kept so the entry point can tell
     * "over the limit" apart from "no application in common".
     */
    static List<Candidate> matching(List<Tlv> ppseResponse, List<AidConfig> terminalAids, long amountMinor) {
        List<Candidate> out = new ArrayList<>();
        for (Tlv template : directoryEntries(ppseResponse)) {
            Tlv adf = child(template, 0x4F); // ADF Name
            // ADF names outside 5 to 16 bytes are skipped without error, so one malformed entry
            // does not block the others.
            if (adf == null || adf.length() < 5 || adf.length() > 16) {
                continue;
            }
            byte[] adfName = adf.value();
            int requestedKernel = requestedKernel(template);
            int priority = priorityOf(template);
            // One directory entry can yield several candidates, one per matching configuration,
            // each with its own indicators.
            for (AidConfig cfg : terminalAids) {
                if (!aidMatches(adfName, cfg)) {
                    continue;
                }
                if (!kernelMatches(requestedKernel, cfg.kernelId())) {
                    continue;
                }
                PreProcessingIndicators ind = PreProcessingIndicators.compute(cfg, amountMinor);
                out.add(new Candidate(adfName, cfg, priority, ind));
            }
        }
        // Collections.sort is stable, so equal priorities keep directory order and then
        // configuration order; priorities 2, none, 1 come out as 1, 2, 16.
        Collections.sort(out, Comparator.comparingInt(Candidate::priority));
        return out;
    }

    private static List<Tlv> directoryEntries(List<Tlv> ppse) {
        List<Tlv> entries = new ArrayList<>();
        for (Tlv fci : ppse) {
            // Only FCI templates whose DF Name equals the PPSE name contribute; the path runs 6F,
            // then A5, then BF0C, then each 61 directly under it.
            if (fci.tag() != 0x6F) continue; // FCI template
            Tlv dfName = child(fci, 0x84);
            if (dfName == null || !Bytes.constantTimeEquals(dfName.value(), Apdus.PPSE_NAME)) continue;
            Tlv proprietary = child(fci, 0xA5);
            Tlv directory = proprietary == null ? null : child(proprietary, 0xBF0C);
            if (directory == null) continue;
            for (Tlv t : directory.children()) {
                if (t.tag() == 0x61) entries.add(t); // directory entry
            }
        }
        return entries;
    }

    /**
     * Returns the first direct child with the tag, or null; later duplicates and deeper nesting
     * are ignored.
     */
    private static Tlv child(Tlv parent, int tag) {
        for (Tlv c : parent.children()) {
            if (c.tag() == tag) return c;
        }
        return null;
    }

    /** Exact match, or prefix match where the directory ADF extends the AID and partial selection is allowed. */
    private static boolean aidMatches(byte[] adfName, AidConfig cfg) {
        byte[] aid = cfg.aid();
        if (!Bytes.startsWith(adfName, aid)) return false;
        // Example: a 7-byte AID against an 8-byte ADF that shares the same first 7 bytes matches
        // only when partial selection is on.
        return aid.length == adfName.length || cfg.partialSelection();
    }

    private static int requestedKernel(Tlv template) {
        Tlv k = child(template, 0x9F2A); // Kernel Identifier
        if (k == null || k.length() == 0) return -1; // no request
        // Only the low six bits of the first byte are kept, so 0x42 and 0x02 both request kernel
        // 2; -1 stands for no request.
        return k.value()[0] & 0x3F;
    }

    private static boolean kernelMatches(int requested, KernelId configured) {
        // A value of -1 on either side acts as a wildcard.
        return requested == -1 || configured.emvKernelNumber() == -1 || requested == configured.emvKernelNumber();
    }

    private static int priorityOf(Tlv template) {
        Tlv p = child(template, 0x87); // Application Priority Indicator
        if (p == null || p.length() != 1) return Candidate.NO_PRIORITY;
        // Only the low nibble counts: 0x81 gives 1, while 0x80 gives nibble 0 and falls back to
        // NO_PRIORITY.
        int nibble = p.value()[0] & 0x0F;
        return nibble == 0 ? Candidate.NO_PRIORITY : nibble;
    }
}
