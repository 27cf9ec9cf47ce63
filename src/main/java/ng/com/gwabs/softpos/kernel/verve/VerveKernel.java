/*
 * Runs one contactless card transaction for two accepted application identifiers, ending in an
 * online request or a stop outcome. process first checks the configured AID, the FCI DF Name and
 * the contactless indicator. It then hands the transaction to a fresh Session. Session sends GET
 * PROCESSING OPTIONS and retries with other C7/9F66 values after 6985. It reads the AFL records
 * into one tag map, sets TVR bits for processing restrictions, picks a CVM and applies the denial
 * action codes. Last it issues GENERATE AC, optionally verifying CDA, and builds a CardDataRecord.
 * Session shares one terminal-data map, holding the live TVR and TSI arrays, with every DOL it
 * builds; process wipes the Session in a finally block after run.
 */
package ng.com.gwabs.softpos.kernel.verve;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import ng.com.gwabs.softpos.kernel.apdu.Apdus;
import ng.com.gwabs.softpos.kernel.apdu.CommandApdu;
import ng.com.gwabs.softpos.kernel.apdu.ResponseApdu;
import ng.com.gwabs.softpos.kernel.api.CardDataRecord;
import ng.com.gwabs.softpos.kernel.api.ContactlessKernel;
import ng.com.gwabs.softpos.kernel.api.KernelActivation;
import ng.com.gwabs.softpos.kernel.api.KernelId;
import ng.com.gwabs.softpos.kernel.api.KernelOutcome;
import ng.com.gwabs.softpos.kernel.cvm.CvmList;
import ng.com.gwabs.softpos.kernel.dol.Dol;
import ng.com.gwabs.softpos.kernel.dol.DolEntry;
import ng.com.gwabs.softpos.kernel.oda.Capk;
import ng.com.gwabs.softpos.kernel.oda.CapkStore;
import ng.com.gwabs.softpos.kernel.oda.DynamicSignature;
import ng.com.gwabs.softpos.kernel.oda.IccCertificate;
import ng.com.gwabs.softpos.kernel.oda.IssuerCertificate;
import ng.com.gwabs.softpos.kernel.oda.OdaException;
import ng.com.gwabs.softpos.kernel.oda.RsaPublicKey;
import ng.com.gwabs.softpos.kernel.oda.StaticDataSource;
import ng.com.gwabs.softpos.kernel.records.Afl;
import ng.com.gwabs.softpos.kernel.tlv.Tags;
import ng.com.gwabs.softpos.kernel.tlv.Tlv;
import ng.com.gwabs.softpos.kernel.tlv.TlvParseException;
import ng.com.gwabs.softpos.kernel.tlv.TlvSearch;
import ng.com.gwabs.softpos.kernel.transport.CardTransport;
import ng.com.gwabs.softpos.kernel.transport.CardTransportException;
import ng.com.gwabs.softpos.kernel.util.Bytes;
import ng.com.gwabs.softpos.kernel.util.Hex;

/**
 * VERVE contactless kernel. Flow: GPO (retried with alternative TTPI/TTQ values on 6985) →
 * read records → processing restrictions → CVM processing → terminal action analysis →
 * GENERATE AC, with CDA when the card and configuration support it.
 */
public final class VerveKernel implements ContactlessKernel {

    // Accepted VERVE AIDs.
    private static final byte[] PRIMARY = Hex.decode("A0000003710001");
    /**
     * process compares with Arrays.equals, so only these two exact byte sequences pass; a longer
     * AID sharing the prefix gets SELECT_NEXT.
     */
    private static final byte[] SECONDARY = Hex.decode("A0000003710002");

    /**
     * Supplies terminal capabilities, TTPI candidates, the CDA, online PIN and on-device CVM
     * switches and the TAC-Denial used by every Session this kernel creates.
     */
    private final VerveConfig config;
    /**
     * Looked up by RID and the card's 8F index when deciding on CDA, and passed again into issuer
     * certificate recovery.
     */
    private final CapkStore capks;

    /**
     * Uses the sandbox configuration together with the reference CAPK store.
     */
    public VerveKernel() {
        this(VerveConfig.sandboxDefaults(), VerveReferenceCapks.asStore());
    }

    public VerveKernel(CapkStore capks) {
        this(VerveConfig.sandboxDefaults(), capks);
    }

    /**
     * Both arguments are required and are shared, unchanged, by every Session created by process.
     */
    public VerveKernel(VerveConfig config, CapkStore capks) {
        this.config = Objects.requireNonNull(config, "config");
        this.capks = Objects.requireNonNull(capks, "capks");
    }

    @Override
    public KernelId id() {
        return KernelId.VERVE;
    }

    /**
     * Gate checks run before any command reaches the card and each returns its own outcome. A
     * TlvParseException from the session becomes CARD_MALFORMED. A CardTransportException
     * propagates to the caller, but the session is still wiped on the way out.
     */
    @Override
    public KernelOutcome process(CardTransport transport, KernelActivation activation) throws CardTransportException {
        byte[] configured = activation.aidConfig().aid();
        // A kernel-id mismatch or an AID outside the two accepted values yields SELECT_NEXT rather
        // than ending the application, so selection can move on.
        if (activation.aidConfig().kernelId() != id()
                || (!Arrays.equals(configured, PRIMARY) && !Arrays.equals(configured, SECONDARY))) {
            return KernelOutcome.of(KernelOutcome.Type.SELECT_NEXT, KernelOutcome.Reason.UNSUPPORTED_CARD);
        }
        // The DF Name (84) in the FCI must match the configured AID.
        Tlv selected = TlvSearch.first(activation.fci(), 0x84).orElse(null);
        // A missing 84 tag counts as a mismatch, as does any DF Name that differs in length or
        // content from the configured AID.
        if (selected == null || !selected.valueEquals(configured)) {
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED,
                    "VERVE:DF_MISMATCH");
        }
        // When contactless is not allowed the kernel stops with LIMIT_EXCEEDED without talking to
        // the card.
        if (!activation.indicators().contactlessAllowed()) {
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.LIMIT_EXCEEDED);
        }
        // The Session constructor already writes TVR, TSI, capabilities and the first TTPI into
        // the terminal-data map.
        Session s = new Session(activation, config, capks);
        try {
            return s.run(transport);
        } catch (TlvParseException e) {
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED,
                    "VERVE:TLV_PARSE");
        } finally {
            // Runs on every path after the session exists: normal outcome, parse failure and a
            // propagating transport exception.
            s.wipe();
        }
    }

    /**
     * Holds all per-transaction state; it is created for one call to run followed by wipe and is
     * not reusable, since card data, lists and TVR bits only accumulate.
     */
    private static final class Session {
        private static final int SW_OK = 0x9000;
        private static final int SW_CONDITIONS_NOT_SATISFIED = 0x6985;
        private static final int SW_TRY_ANOTHER_INTERFACE = 0x6986;
        /**
         * P1 values for GENERATE AC: 0x00 asks for an AAC and 0x80 for an ARQC; 0x10 is ORed in
         * for CDA, so a CDA ARQC request is sent with P1 0x90.
         */
        private static final int P1_AAC = 0x00;
        private static final int P1_ARQC = 0x80;
        private static final int P1_CDA = 0x10;

        private final KernelActivation activation;
        private final VerveConfig config;
        private final CapkStore capks;
        /**
         * Values every DOL is built from; the session adds or replaces entries, and wipe clears
         * every value in it at the end.
         */
        private final Map<Integer, byte[]> terminal;
        /**
         * Five TVR bytes, index 0 being byte 1; since the array itself is stored under 95, bits
         * set later appear in any DOL built afterwards.
         */
        private final byte[] tvr = new byte[5];
        private final byte[] tsi = new byte[2];
        /**
         * Primitive card tags in first-seen order; collect keeps the first occurrence and only
         * putCard overwrites an entry.
         */
        private final Map<Integer, Tlv> card = new LinkedHashMap<>();
        /**
         * Parallel to odaWholeRecord: entry i says whether odaRecords[i] is hashed whole or only
         * as the value of its 70 template when static data is digested for CDA.
         */
        private final List<ResponseApdu> odaRecords = new ArrayList<>();
        private final List<Boolean> odaWholeRecord = new ArrayList<>();
        /**
         * Everything gathered here is cleared in wipe: responses always, parsed roots only before
         * hand-off, and extracted value buffers always.
         */
        private final List<ResponseApdu> toWipe = new ArrayList<>();
        private final List<Tlv> parsedRoots = new ArrayList<>();
        private final List<byte[]> buffers = new ArrayList<>();
        /**
         * The last PDOL and CDOL data sent are kept because the CDA transaction data hash covers
         * them.
         */
        private byte[] pdolData;
        private byte[] cdolData;
        /**
         * Set once the card TLVs have been moved into the outgoing record; wipe then leaves parsed
         * roots and card TLVs alone.
         */
        private boolean handedOff;

        Session(KernelActivation activation, VerveConfig config, CapkStore capks) {
            this.activation = activation;
            this.config = config;
            this.capks = capks;
            this.terminal = activation.context().terminalData(activation.aidConfig());
            // Set before any DOL is built, so the floor-limit bit reaches PDOL data and the later
            // denial check.
            if (activation.indicators().floorLimitExceeded()) {
                tvr[3] |= (byte) 0x80; // B4 bit8: transaction exceeds floor limit
            }
            tsi[0] |= (byte) 0x08; // TRM performed
            // The arrays are stored by reference, so later edits to tvr and tsi are seen through
            // the map without re-putting them.
            terminal.put(0x95, tvr);
            terminal.put(0x9B, tsi);
            terminal.put(0x9F33, config.terminalCapabilities());
            terminal.put(0x9F40, config.additionalTerminalCapabilities());
            // Only the low eight bits of the configured terminal type are sent.
            terminal.put(0x9F35, new byte[]{(byte) config.terminalType()});
            terminal.put(0x9F09, config.applicationVersion());
            byte[] ifd = config.ifdSerialNumber();
            if (ifd != null) {
                terminal.put(0x9F1E, ifd);
            }
            // CVM Results start empty until CVM processing fills them.
            terminal.put(0x9F34, new byte[0]);
            terminal.put(0xC7, resolveTtpiCandidates(config, activation.indicators().cvmRequired()).get(0));
        }

        /**
         * Byte 2 bit 7 of the TTPI, the bit tied to cvmRequired in resolveTtpiCandidates.
         */
        private static final int TTPI_BYTE2_SIGNATURE = 0x40;

        /**
         * Resolves the configured TTPI candidates (first = initial value). For candidates with
         * byte 2 bit 8 set, bit 7 is set exactly when a CVM is required.
         */
        private static List<byte[]> resolveTtpiCandidates(VerveConfig config, boolean cvmRequired) {
            // Each candidate is cloned, so the configured arrays are never changed and each copy
            // can be wiped when it is replaced. When byte 2 bit 8 is set, the whole byte is
            // rewritten, dropping its other bits. For example, 0x81 becomes 0x80 without a CVM
            // requirement and 0xC0 with one. Candidates with bit 8 clear pass through unchanged.
            // Every candidate must have at least two bytes.
            List<byte[]> configured = config.ttpiCandidates();
            List<byte[]> resolved = new ArrayList<>(configured.size());
            for (byte[] base : configured) {
                byte[] copy = base.clone();
                if ((copy[1] & 0x80) != 0) {
                    copy[1] = (byte) (0x80 | (cvmRequired ? TTPI_BYTE2_SIGNATURE : 0x00));
                }
                resolved.add(copy);
            }
            return resolved;
        }

        /**
         * TTQ byte building blocks: the base value of byte 1, the CDA and online PIN bits of byte
         * 1, the online-cryptogram bit of byte 2, the on-device bit of byte 3 and the VSDC-mode
         * byte 1 used by the last candidate.
         */
        private static final byte TTQ_BYTE0_ERRATA_VCPS21 = 0x24;
        private static final byte TTQ_BYTE0_CDA = 0x01;
        private static final byte TTQ_BYTE0_ONLINE_PIN = 0x04;
        private static final byte TTQ_BYTE1_ONLINE_CRYPTOGRAM_REQUIRED = (byte) 0x80;
        private static final byte TTQ_BYTE2_ON_DEVICE = 0x40;
        private static final byte TTQ_VSDC_MODE = 0x26;

        /** Ordered 9F66 (TTQ) candidates tried on GPO 6985, first = initial value. */
        private static List<byte[]> ttqCandidates(VerveConfig config, boolean cvmRequired) {
            // Online PIN is advertised only when the terminal supports it.
            int pinMask = config.onlinePin() ? 0xFF : ~TTQ_BYTE0_ONLINE_PIN;
            // Example: with CDA on and online PIN off, 0x24 | 0x01 = 0x25, then the mask clears
            // 0x04, giving 0x21. Byte 2 is 0x80, or 0xC0 when a CVM is required.
            byte b0 = (byte) ((TTQ_BYTE0_ERRATA_VCPS21 | (config.cda() ? TTQ_BYTE0_CDA : 0x00)) & pinMask);
            byte b1 = (byte) (TTQ_BYTE1_ONLINE_CRYPTOGRAM_REQUIRED | (cvmRequired ? 0x40 : 0x00));
            byte b2 = (byte) (config.onDeviceCvm() ? TTQ_BYTE2_ON_DEVICE : 0x00);
            // Four candidates in retry order: the base value, the base with 0x02 added, 0x36
            // without the CDA bit, and 0x26 with byte 2 cleared. With online PIN off the last two
            // start with 0x32 and 0x22. Byte 3 is the same in all four.
            return Arrays.asList(
                    new byte[]{b0, b1, b2, 0x00},
                    new byte[]{(byte) (b0 | 0x02), b1, b2, 0x00},
                    new byte[]{(byte) (0x36 & pinMask), b1, b2, 0x00},
                    new byte[]{(byte) (TTQ_VSDC_MODE & pinMask), 0x00, b2, 0x00});
        }

        /**
         * Runs the whole transaction against the card. Each failure returns its own outcome, and
         * only a complete pass reaches the online request at the end. Steps that change TVR or TSI
         * must come before the DOLs that carry them are built.
         */
        KernelOutcome run(CardTransport transport) throws CardTransportException {
            Tlv pdolTlv = TlvSearch.first(activation.fci(), 0x9F38).orElse(null);
            // Both checks parse the PDOL; only tags it actually requests can change the GPO data,
            // which is why retries depend on them.
            boolean ttpiRequested = pdolRequestsTag(pdolTlv, 0xC7);
            Integer ttqTag = 0x9F66;
            boolean ttqRequested = pdolRequestsTag(pdolTlv, ttqTag);
            // 9F66 is written only when requested; otherwise whatever terminalData supplied under
            // 9F66 stays untouched.
            if (ttqRequested) {
                terminal.put(ttqTag, ttqCandidates(config, activation.indicators().cvmRequired()).get(0));
            }
            // Dol.build fills each PDOL entry from the terminal map, so this must follow the C7
            // and 9F66 updates.
            pdolData = buildDolData(pdolTlv);
            ResponseApdu gpoResponse = transceiveGpo(transport, pdolData);
            // Counts GPO commands actually sent; it is reported in the 6985 diagnostic.
            int gpoAttempts = 1;
            // On 6985, re-select and retry GPO with the next TTPI/TTQ candidates.
            if (gpoResponse.sw() == SW_CONDITIONS_NOT_SATISFIED && (ttpiRequested || ttqRequested)) {
                List<byte[]> ttpiList = resolveTtpiCandidates(config, activation.indicators().cvmRequired());
                List<byte[]> ttqList = ttqCandidates(config, activation.indicators().cvmRequired());
                // The TTPI list sets the number of attempts when C7 is requested, otherwise the
                // four TTQ candidates do. Candidate 0 was already sent, hence i starts at 1.
                // Example: three TTPI candidates with both tags requested give two retries, using
                // TTQ candidates 1 and 2. With six TTPI candidates the TTQ index wraps, so i = 4
                // uses TTQ 0 and i = 5 uses TTQ 1.
                int slots = ttpiRequested ? ttpiList.size() : ttqList.size();
                for (int i = 1; i < slots; i++) {
                    // A failed re-select ends the retries; the last 6985 response is kept and
                    // reported below.
                    ResponseApdu reselectResp = reselectAid(transport);
                    if (!reselectResp.isSuccess()) {
                        break;
                    }
                    if (ttpiRequested && i < ttpiList.size()) {
                        // put returns the array it replaced, which is wiped; the list elements are
                        // fresh clones from this call.
                        Bytes.wipe(terminal.put(0xC7, ttpiList.get(i)));
                    }
                    if (ttqRequested) {
                        // Cloned because with wrap-around the same list element is used twice;
                        // storing it directly would let the previous put's wipe zero an element
                        // still needed.
                        byte[] next = ttqList.get(i % ttqList.size()).clone();
                        Bytes.wipe(terminal.put(ttqTag, next));
                    }
                    // Rebuild the PDOL data with the new candidate values.
                    Bytes.wipe(pdolData);
                    pdolData = buildDolData(pdolTlv);
                    gpoResponse = transceiveGpo(transport, pdolData);
                    gpoAttempts++;
                    // Any status other than 6985 ends the loop and is classified by the checks
                    // that follow.
                    if (gpoResponse.sw() != SW_CONDITIONS_NOT_SATISFIED) {
                        break;
                    }
                }
            }
            // Still 6985 after all attempts, or no retry was possible; the diagnostic tells these
            // two cases apart.
            if (gpoResponse.sw() == SW_CONDITIONS_NOT_SATISFIED) {
                String pdolTags = describePdolTags(pdolTlv);
                String diag;
                if (!ttpiRequested && !ttqRequested) {
                    diag = String.format(Locale.US, "VERVE:GPO_SW=6985_PDOL=%s", pdolTags);
                } else {
                    diag = String.format(Locale.US, "VERVE:GPO_SW=6985_ALL_TTPI_REJECTED_PDOL=%s_TRIED=%d", pdolTags,
                            gpoAttempts);
                }
                // The diagnostic is capped at 96 characters.
                if (diag.length() > 96) {
                    diag = diag.substring(0, 96);
                }
                // SELECT_NEXT lets selection try another application instead of ending the
                // transaction.
                return KernelOutcome.of(KernelOutcome.Type.SELECT_NEXT, KernelOutcome.Reason.CARD_DECLINED, diag);
            }
            if (gpoResponse.sw() == SW_TRY_ANOTHER_INTERFACE) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.TRY_ANOTHER_INTERFACE);
            }
            if (gpoResponse.sw() != SW_OK) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_DECLINED,
                        String.format(Locale.US, "VERVE:GPO_SW=%04X", gpoResponse.sw()));
            }
            // parseTlv may throw TlvParseException, which process turns into CARD_MALFORMED.
            List<Tlv> gpoTlv = gpoResponse.parseTlv();
            // Roots are recorded before the format checks so wipe still reaches them on the early
            // returns below.
            parsedRoots.addAll(gpoTlv);
            if (gpoTlv.size() != 1) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED, "VERVE:GPO_FMT");
            }
            Tlv gpoRoot = gpoTlv.get(0);
            // Format 1 value: a 2-byte AIP followed by AFL entries of 4 bytes each. Example: a
            // 10-byte value gives the AIP plus two AFL entries, a 2-byte value gives no AFL so no
            // records are read, and a 5-byte value is rejected.
            if (gpoRoot.tag() == 0x80) {
                byte[] gpoValue = gpoRoot.value();
                buffers.add(gpoValue);
                if (gpoValue.length < 2 || (gpoValue.length - 2) % 4 != 0) {
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED, "VERVE:GPO_FMT1_LEN");
                }
                putCard(0x82, Arrays.copyOfRange(gpoValue, 0, 2));
                if (gpoValue.length > 2) {
                    putCard(0x94, Arrays.copyOfRange(gpoValue, 2, gpoValue.length));
                }
                // The root is wiped once the AIP and AFL have been copied out and stored with
                // putCard.
                gpoRoot.wipe();
            } else if (gpoRoot.tag() == 0x77) {
                // Format 2: primitive children are collected depth-first, the first occurrence of
                // each tag winning.
                collect(gpoRoot.children());
            } else {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED, "VERVE:GPO_TAG");
            }
            // Both formats must yield a 2-byte AIP; in Format 2 it may come only from the 77
            // template.
            Tlv aipTlv = card.get(0x82);
            if (aipTlv == null || aipTlv.length() != 2) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED, "VERVE:MISSING_AIP");
            }
            byte[] aip = aipTlv.value();
            // Tracked so wipe clears it; aip[0] is read later for the CDA support bit.
            buffers.add(aip);

            Tlv aflTlv = card.get(0x94);
            if (aflTlv != null) {
                byte[] aflBytes = aflTlv.value();
                buffers.add(aflBytes);
                // Each AFL entry is read from its first to its last record in order. Any non-9000
                // status, or a response that is not a single 70 template, ends the transaction.
                for (Afl.Entry entry : Afl.parse(aflBytes)) {
                    for (int rec = entry.first(); rec <= entry.last(); rec++) {
                        ResponseApdu response = transport.transceive(Apdus.readRecord(rec, entry.sfi()));
                        toWipe.add(response);
                        if (response.sw() != SW_OK) {
                            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED,
                                    String.format(Locale.US, "VERVE:READ_REC_SW=%04X", response.sw()));
                        }
                        List<Tlv> recTlv = response.parseTlv();
                        parsedRoots.addAll(recTlv);
                        if (recTlv.size() != 1 || recTlv.get(0).tag() != 0x70) {
                            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED, "VERVE:READ_REC_FMT");
                        }
                        collect(recTlv.get(0).children());
                        // Records the AFL marks for offline authentication keep their whole
                        // response for the static data hash. Entries with an SFI above 10 are
                        // hashed as whole records, the others as the 70 template value.
                        if (entry.isOda(rec)) {
                            odaRecords.add(response);
                            odaWholeRecord.add(entry.sfi() > 10);
                        }
                    }
                }
            }
            Tlv track2 = card.get(0x57);
            Tlv pan = card.get(0x5A);
            // At least one of Track 2 (1 to 19 bytes) or PAN (6 to 10 bytes) must be present and
            // in range.
            boolean panTrackPresent = (track2 != null && track2.length() >= 1 && track2.length() <= 19)
                    || (pan != null && pan.length() >= 6 && pan.length() <= 10);
            if (!panTrackPresent) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED, "VERVE:MISSING_PAN_T2");
            }
            // Any present tag outside its range fails even when the other is valid. Example: a
            // valid 57 with a 12-byte 5A ends with PAN_T2_LEN.
            if ((track2 != null && (track2.length() < 1 || track2.length() > 19))
                    || (pan != null && (pan.length() < 6 || pan.length() > 10))) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED, "VERVE:PAN_T2_LEN");
            }

            // Only sets TVR byte 2 bits; their effect comes through the denial check below.
            processingRestrictions();

            // CDA needs all four: the configuration switch, AIP byte 1 bit 1, the certificate
            // tags, and a CAPK for this RID and index valid on the transaction date. Otherwise TVR
            // byte 1 bit 8 is set.
            boolean cda = config.cda()
                    && (aip[0] & 0x01) != 0
                    && hasCdaCertTags()
                    && findCapk(activation.context().date()) != null;
            if (!cda) {
                tvr[0] |= (byte) 0x80; // B1 bit8: ODA not performed
            }
            // CVM processing runs before the denial check so the TVR byte 3 bits it sets take part
            // in that check.
            CvmOutcome cvmOutcome = evaluateCvm();
            if (cvmOutcome.outcome != null) {
                return cvmOutcome.outcome;
            }
            KernelOutcome.Cvm selectedCvm = cvmOutcome.cvm;

            // The card's IAC-Denial is used only when exactly 5 bytes long; otherwise all zeros,
            // leaving just the TAC.
            byte[] iacDenial = cardValueOr(0x9F0E, new byte[5]);
            buffers.add(iacDenial);
            byte[] tacDenial = config.tacDenial();
            // Any TVR bit also set in either denial code declines. Example: an expired card sets
            // 0x40 in TVR byte 2, and a TAC-Denial with 0x40 in byte 2 sends an AAC request and
            // declines.
            for (int i = 0; i < 5; i++) {
                if ((tvr[i] & (iacDenial[i] | tacDenial[i])) != 0) {
                    return generateAcAndDecline(transport, iacDenial);
                }
            }

            ResponseApdu acResponse = null;
            boolean fmt1 = false;
            // Skipped when GPO or the records already supplied 9F26, 9F27 and 9F36; acResponse
            // then stays null, which makes CDA fail below when CDA was chosen.
            if (!hasAllCryptogramTags()) {
                // CDOL1 is built now so it carries the final TVR, TSI and CVM Results.
                cdolData = buildDolData(card.get(0x8C));
                int p1 = P1_ARQC | (cda ? P1_CDA : 0);
                // An empty CDOL means the command goes without a data field.
                CommandApdu genAc = Apdus.generateAc(p1, cdolData.length == 0 ? null : cdolData);
                try {
                    acResponse = transport.transceive(genAc);
                } finally {
                    genAc.wipe();
                }
                toWipe.add(acResponse);
                if (acResponse.sw() != SW_OK) {
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_DECLINED,
                            String.format(Locale.US, "VERVE:GENAC_SW=%04X", acResponse.sw()));
                }
                List<Tlv> acTlv = acResponse.parseTlv();
                parsedRoots.addAll(acTlv);
                if (acTlv.size() != 1) {
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED, "VERVE:GENAC_FMT");
                }
                Tlv acRoot = acTlv.get(0);
                // Format 1 value: CID (1), ATC (2), AC (8), then optional issuer application data.
                // Example: 11 bytes give no 9F10, and 43 bytes give a 32-byte 9F10.
                fmt1 = acRoot.tag() == 0x80;
                if (fmt1) {
                    byte[] acValue = acRoot.value();
                    buffers.add(acValue);
                    if (acValue.length < 11) {
                        return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED, "VERVE:GENAC_FMT1_LEN");
                    }
                    // putCard replaces any value for these tags that GPO or the records supplied
                    // earlier.
                    putCard(0x9F27, Arrays.copyOfRange(acValue, 0, 1));
                    putCard(0x9F36, Arrays.copyOfRange(acValue, 1, 3));
                    putCard(0x9F26, Arrays.copyOfRange(acValue, 3, 11));
                    if (acValue.length > 11) {
                        putCard(0x9F10, Arrays.copyOfRange(acValue, 11, acValue.length));
                    }
                    acRoot.wipe();
                } else if (acRoot.tag() == 0x77) {
                    collect(acRoot.children());
                } else {
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED, "VERVE:GENAC_TAG");
                }
            }

            // CID must be one byte and ATC two, from GENERATE AC or from the earlier card data.
            if (!card.containsKey(0x9F27) || card.get(0x9F27).length() != 1
                    || !card.containsKey(0x9F36) || card.get(0x9F36).length() != 2) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED, "VERVE:MISSING_CID_ATC");
            }
            byte[] cidBytes = card.get(0x9F27).value();
            int cidRaw;
            try {
                cidRaw = cidBytes[0] & 0xFF;
            } finally {
                Bytes.wipe(cidBytes);
            }
            // Only the top two CID bits decide: 0x00 and 0xC0 decline here, while 0x40 and 0x80 go
            // on. The full byte is kept for the CDA comparison.
            int cid = cidRaw & 0xC0;
            if (cid == 0x00 || cid == 0xC0) {
                return KernelOutcome.of(KernelOutcome.Type.DECLINED, KernelOutcome.Reason.CARD_DECLINED,
                        String.format(Locale.US, "VERVE:GENAC_AAC_CID=%02X_TVR=%s", cid, Hex.encode(tvr)));
            }
            if (cda) {
                // CDA needs a Format 2 response from this kernel's own GENERATE AC that includes
                // 9F4B, plus a successful signature check. Any failure sets TVR byte 1 bit 3 and
                // declines.
                if (acResponse == null || fmt1 || !card.containsKey(0x9F4B) || !performCda(acResponse, cidRaw)) {
                    tvr[0] |= (byte) 0x04; // B1 bit3: CDA failed
                    return KernelOutcome.of(KernelOutcome.Type.DECLINED, KernelOutcome.Reason.ODA_FAILED,
                            "VERVE:CDA_FAIL_TVR=" + Hex.encode(tvr));
                }
                tsi[0] |= (byte) 0x80; // B1 bit8: ODA performed
            }
            // With CDA, 9F26 now holds the AC recovered from the signature, which performCda
            // stored.
            if (!card.containsKey(0x9F26) || card.get(0x9F26).length() != 8) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED, "VERVE:MISSING_AC");
            }

            tsi[0] |= 0x20; // B1 bit6: Card risk management performed
            // The record takes the card TLVs, so the map is emptied and handedOff set before wipe
            // runs, keeping those TLVs intact.
            CardDataRecord record = buildRecord();
            card.clear();
            handedOff = true;
            // The only successful outcome is an online request; an approval is never given here.
            return KernelOutcome.onlineRequest(selectedCvm, record);
        }

        /** Re-selects the application by its DF name before a retried GPO. */
        private ResponseApdu reselectAid(CardTransport transport) throws CardTransportException {
            // The DF name and the SELECT command are wiped even when the exchange throws; the
            // response is tracked for wipe.
            byte[] df = activation.selectedDfName();
            CommandApdu reselect = Apdus.selectByName(df);
            ResponseApdu reselectResp;
            try {
                reselectResp = transport.transceive(reselect);
            } finally {
                Bytes.wipe(df);
                reselect.wipe();
            }
            toWipe.add(reselectResp);
            return reselectResp;
        }

        /** Processing restrictions: application version, expiry, effective date and usage control. */
        private void processingRestrictions() {
            // Only sets TVR byte 2 bits; a card version is compared byte for byte with the
            // terminal's application version.
            Tlv cardVersion = card.get(0x9F08);
            if (cardVersion != null && !cardVersion.valueEquals(config.applicationVersion())) {
                tvr[1] |= (byte) 0x80; // B2 bit8: ICC and terminal have different application versions
            }
            LocalDate date = activation.context().date();
            Tlv expiry = card.get(0x5F24);
            // Dates are evaluated only when exactly 3 bytes long; an undecodable date counts as
            // expired or not yet effective.
            if (expiry != null && expiry.length() == 3) {
                LocalDate exp = yymmdd(expiry.value());
                // isAfter is strict, so a transaction on the expiry date itself does not set the
                // expired bit.
                if (exp == null || date.isAfter(exp)) {
                    tvr[1] |= (byte) 0x40; // B2 bit7: Application expired
                }
            }
            Tlv effective = card.get(0x5F25);
            if (effective != null && effective.length() == 3) {
                LocalDate eff = yymmdd(effective.value());
                if (eff == null || date.isBefore(eff)) {
                    tvr[1] |= (byte) 0x20; // B2 bit6: Application not yet effective
                }
            }
            Tlv auc = card.get(0x9F07);
            if (auc != null && auc.length() == 2) {
                byte[] aucBytes = auc.value();
                try {
                    // Domestic means the terminal country 9F1A, read as BCD, equals the issuer
                    // country. Example: both 0x0566 give 566, so domestic goods or services bits
                    // 0x28 are needed. A missing or non-BCD 9F1A reads as -1 and counts as
                    // international. Without an issuer country only the 0x01 bit is checked.
                    boolean ok = (aucBytes[0] & 0x01) != 0; // valid at terminals other than ATMs
                    int issuer = issuerCountry();
                    if (issuer >= 0) {
                        boolean domestic = bcdCurrency(terminal.get(0x9F1A)) == issuer;
                        ok = ok & ((domestic ? (aucBytes[0] & 0x28) != 0        // domestic goods | services
                                             : (aucBytes[0] & 0x14) != 0));     // international goods | services
                    }
                    if (!ok) {
                        tvr[1] |= (byte) 0x10; // B2 bit5: Requested service not allowed for the card product
                    }
                } finally {
                    Bytes.wipe(aucBytes);
                }
            }
        }

        /** Issuer country code (5F28) as a number, -1 if absent or not BCD. */
        private int issuerCountry() {
            Tlv tlv = card.get(0x5F28);
            if (tlv != null && tlv.length() == 2) {
                byte[] value = tlv.value();
                try {
                    return bcdCurrency(value);
                } finally {
                    Bytes.wipe(value);
                }
            }
            return -1;
        }

        /**
         * Reads four BCD digits. Example: {0x05, 0x66} gives 566, while any nibble above 9, or a
         * null or wrong-length input, gives -1.
         */
        private static int bcdCurrency(byte[] bytes) {
            if (bytes == null || bytes.length != 2) {
                return -1;
            }
            int d0 = (bytes[0] >> 4) & 0xF;
            int d1 = bytes[0] & 0xF;
            int d2 = (bytes[1] >> 4) & 0xF;
            int d3 = bytes[1] & 0xF;
            if (d0 > 9 || d1 > 9 || d2 > 9 || d3 > 9) {
                return -1;
            }
            return d0 * 1000 + d1 * 100 + d2 * 10 + d3;
        }

        /** YYMMDD → date (pivot 50); null for malformed BCD or an invalid calendar date. */
        private static LocalDate yymmdd(byte[] bytes) {
            try {
                int yy = bcdByte(bytes[0]);
                int mm = bcdByte(bytes[1]);
                int dd = bcdByte(bytes[2]);
                if (mm < 1 || mm > 12) {
                    return null;
                }
                int year = (yy < 50 ? 2000 : 1900) + yy;
                LocalDate first = LocalDate.of(year, mm, 1);
                // Day 00 means the last day of the month; larger days are capped to the month length.
                return dd == 0 ? first.plusMonths(1).minusDays(1)
                               : LocalDate.of(year, mm, Math.min(dd, first.lengthOfMonth()));
            } catch (IllegalArgumentException | DateTimeException e) {
                return null;
            } finally {
                Bytes.wipe(bytes);
            }
        }

        /**
         * Example: 0x31 gives 31, while 0x3A throws, which yymmdd turns into a null date.
         */
        private static int bcdByte(byte bcd) {
            int hi = (bcd >> 4) & 0xF;
            int lo = bcd & 0xF;
            if (hi > 9 || lo > 9) {
                throw new IllegalArgumentException();
            }
            return hi * 10 + lo;
        }

        /**
         * CVM processing: the CTQ (9F6C) is checked first, then the CVM List (8E); without a list,
         * online PIN is used if supported.
         */
        private CvmOutcome evaluateCvm() {
            boolean cvmReq = activation.indicators().cvmRequired();

            Tlv ctqTlv = card.get(0x9F6C);
            if (ctqTlv != null && ctqTlv.length() >= 2) {
                byte[] ctq = ctqTlv.value();
                try {
                    // The on-device bit is checked before the online PIN bit, so a CTQ with both
                    // set yields consumer device CVM when that is configured.
                    if ((ctq[1] & 0x80) != 0 && config.onDeviceCvm()) { // consumer device CVM performed
                        terminal.put(0x9F34, new byte[0]);
                        tsi[0] |= (byte) 0x40;
                        return CvmOutcome.ok(KernelOutcome.Cvm.CONSUMER_DEVICE_CVM);
                    }
                    if ((ctq[0] & 0x80) != 0) { // online PIN required
                        if (!config.onlinePin()) {
                            return CvmOutcome.stop(KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                                    KernelOutcome.Reason.CVM_FAILED, "VERVE:CTQ_ONLINE_PIN_UNSUPPORTED"));
                        }
                        terminal.put(0x9F34, new byte[0]);
                        tsi[0] |= (byte) 0x40;
                        return CvmOutcome.ok(KernelOutcome.Cvm.ONLINE_PIN);
                    }
                } finally {
                    Bytes.wipe(ctq);
                }
            }

            // Without a CVM requirement the CVM List is ignored, but the CTQ checks above still
            // apply.
            if (!cvmReq) {
                terminal.put(0x9F34, new byte[0]);
                return CvmOutcome.ok(KernelOutcome.Cvm.NO_CVM);
            }

            if (card.containsKey(0x8E)) {
                byte[] list = card.get(0x8E).value();
                CvmList.Result res;
                try {
                    // Falls back to 0x0566 when 5F2A is absent or not 2 bytes; both currencies use
                    // the same binary reading, so they compare consistently.
                    int txnCur = currencyInt(terminal.get(0x5F2A), 0x0566);
                    // Application currency defaults to the transaction currency.
                    int appCur = txnCur;
                    Tlv appCurTlv = card.get(0x9F42);
                    if (appCurTlv != null) {
                        byte[] appCurBytes = appCurTlv.value();
                        try {
                            appCur = currencyInt(appCurBytes, txnCur);
                        } finally {
                            Bytes.wipe(appCurBytes);
                        }
                    }
                    // Only the online PIN capability comes from the configuration; the other two
                    // capability flags and the last three context flags are passed as false.
                    res = CvmList.process(list,
                            new CvmList.Capabilities(config.onlinePin(), false, false),
                            new CvmList.Context(activation.context().amountMinor(), txnCur, appCur, false, false, false));
                } finally {
                    Bytes.wipe(list);
                }
                tsi[0] |= (byte) 0x40; // B1 bit7: CVM performed
                // OR into TVR byte 3 (index 2) whatever bits the list processing reported.
                tvr[2] |= (byte) res.tvrByte3Bits;
                if (res.selected == CvmList.Selected.ONLINE_PIN) {
                    terminal.put(0x9F34, res.cvmResults);
                    return CvmOutcome.ok(KernelOutcome.Cvm.ONLINE_PIN);
                }
                if (res.selected == CvmList.Selected.NO_CVM) {
                    terminal.put(0x9F34, res.cvmResults);
                    return CvmOutcome.ok(KernelOutcome.Cvm.NO_CVM);
                }
                if (res.offlinePinRequested) {
                    // Offline PIN is not available; fall back to online PIN when supported.
                    if (!config.onlinePin()) {
                        return CvmOutcome.stop(KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                                KernelOutcome.Reason.CVM_FAILED, "VERVE:OFFLINE_PIN_UNSUPPORTED"));
                    }
                    // Rewrites TVR byte 3 for the online PIN fallback: removes the bits just
                    // added, sets 0x04 and keeps 0x40 if the list reported it. Example: reported
                    // 0xC0 leaves 0x44 on an otherwise clear byte.
                    tvr[2] = (byte) ((tvr[2] & ~res.tvrByte3Bits) | 0x04 | (res.tvrByte3Bits & 0x40));
                    terminal.put(0x9F34, new byte[0]);
                    return CvmOutcome.ok(KernelOutcome.Cvm.ONLINE_PIN);
                }
                // Other results keep the list's CVM Results; a signature outcome has its own stop,
                // and everything else fails with 9F34 in the diagnostic.
                terminal.put(0x9F34, res.cvmResults);
                if (res.selected == CvmList.Selected.SIGNATURE_NOT_SUPPORTED) {
                    return CvmOutcome.stop(KernelOutcome.signatureNotSupported());
                }
                return CvmOutcome.stop(KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.CVM_FAILED, "VERVE:CVM_FAIL_9F34=" + Hex.encode(res.cvmResults)));
            }

            // CVM required but the card gives no list: online PIN if supported, otherwise the
            // transaction ends.
            if (!config.onlinePin()) {
                return CvmOutcome.stop(KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.CVM_FAILED, "VERVE:NO_CVM_METHOD_AVAILABLE"));
            }
            terminal.put(0x9F34, new byte[0]);
            tsi[0] |= (byte) 0x40;
            return CvmOutcome.ok(KernelOutcome.Cvm.ONLINE_PIN);
        }

        /** Result of CVM evaluation: either the selected CVM or an outcome that ends the kernel. */
        private static final class CvmOutcome {
            final KernelOutcome.Cvm cvm;
            final KernelOutcome outcome;

            CvmOutcome(KernelOutcome.Cvm cvm, KernelOutcome outcome) {
                this.cvm = cvm;
                this.outcome = outcome;
            }

            static CvmOutcome ok(KernelOutcome.Cvm cvm) {
                return new CvmOutcome(cvm, null);
            }

            static CvmOutcome stop(KernelOutcome outcome) {
                return new CvmOutcome(null, outcome);
            }
        }

        /**
         * Reads two bytes as a big-endian binary number, not BCD, so {0x05, 0x66} gives 0x0566;
         * any other length returns the fallback.
         */
        private static int currencyInt(byte[] bytes, int fallback) {
            if (bytes == null || bytes.length != 2) {
                return fallback;
            }
            return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
        }

        /**
         * Asks for an AAC with CDOL1 data built from the current TVR; the response is only kept
         * for wiping, and the result is a decline whatever its status.
         */
        private KernelOutcome generateAcAndDecline(CardTransport transport, byte[] iacDenial) throws CardTransportException {
            cdolData = buildDolData(card.get(0x8C));
            CommandApdu genAc = Apdus.generateAc(P1_AAC, cdolData.length == 0 ? null : cdolData);
            try {
                toWipe.add(transport.transceive(genAc));
            } finally {
                genAc.wipe();
            }
            return KernelOutcome.of(KernelOutcome.Type.DECLINED, KernelOutcome.Reason.CARD_DECLINED,
                    "VERVE:TAA_DENIAL_TVR=" + Hex.encode(tvr) + "_IAC=" + Hex.encode(iacDenial));
        }

        /** Card value when present with the expected length, otherwise a copy of the fallback. */
        private byte[] cardValueOr(int tag, byte[] fallback) {
            Tlv tlv = card.get(tag);
            if (tlv != null && tlv.length() == fallback.length) {
                return tlv.value();
            }
            return fallback.clone();
        }

        /**
         * When all three are already known from GPO or records, run skips GENERATE AC.
         */
        private boolean hasAllCryptogramTags() {
            return card.containsKey(0x9F26)
                    && card.containsKey(0x9F27)
                    && card.containsKey(0x9F36);
        }

        /**
         * 92 and 9F48 are not required; performCda passes them as null when absent.
         */
        private boolean hasCdaCertTags() {
            return card.containsKey(0x8F)
                    && card.get(0x8F).length() == 1
                    && card.containsKey(0x90)
                    && card.containsKey(0x9F32)
                    && card.containsKey(0x9F46)
                    && card.containsKey(0x9F47);
        }

        /**
         * The RID is the first five bytes of the configured AID and the index is the single 8F
         * byte; the store decides by date whether a key applies.
         */
        private Capk findCapk(LocalDate today) {
            Tlv index = card.get(0x8F);
            if (index == null || index.length() != 1) {
                return null;
            }
            byte[] indexBytes = index.value();
            int keyIndex;
            try {
                keyIndex = indexBytes[0] & 0xFF;
            } finally {
                Bytes.wipe(indexBytes);
            }
            byte[] rid = Arrays.copyOf(activation.aidConfig().aid(), 5);
            return capks.find(rid, keyIndex, today).orElse(null);
        }

        /**
         * Recovers the issuer key from the CAPK, the ICC key over the static data, then the signed
         * dynamic data. Every check failure, OdaException or TlvParseException returns false.
         * Extracted values and intermediate arrays are wiped in the finally block.
         */
        private boolean performCda(ResponseApdu acResponse, int expectedCidByte) {
            Tlv index = card.get(0x8F);
            Tlv issuerCert = card.get(0x90);
            Tlv issuerExp = card.get(0x9F32);
            Tlv iccCert = card.get(0x9F46);
            Tlv iccExp = card.get(0x9F47);
            Tlv sdad = card.get(0x9F4B);
            if (index == null || index.length() != 1 || issuerCert == null
                    || issuerExp == null || iccCert == null || iccExp == null || sdad == null) {
                return false;
            }
            byte[] pan = pan();
            if (pan == null) {
                return false;
            }
            // The unpredictable number comes from the terminal map as is; it is also covered by
            // CDOL data when CDOL1 requests it.
            byte[] un = terminal.get(0x9F37);
            byte[] sdadBytes = null;
            byte[] dynamic = null;
            byte[] hash = null;
            byte[] expected = null;
            byte[][] tlvValues = new byte[6][];
            try {
                LocalDate today = activation.context().date();
                Capk capk = findCapk(today);
                if (capk == null) {
                    return false;
                }
                // Throws OdaException when the key is not usable on that date, which ends in false
                // below.
                capk.verifyUsable(today);
                tlvValues[0] = issuerCert.value();
                tlvValues[1] = valueOrNull(0x92);
                tlvValues[2] = issuerExp.value();
                RsaPublicKey issuerKey = IssuerCertificate.recover(capk, tlvValues[0],
                        tlvValues[1], tlvValues[2], pan, today, capks);
                tlvValues[3] = iccCert.value();
                tlvValues[4] = valueOrNull(0x9F48);
                tlvValues[5] = iccExp.value();
                RsaPublicKey iccKey = IccCertificate.recover(issuerKey, tlvValues[3], tlvValues[4],
                        tlvValues[5], staticData(), pan, today);
                sdadBytes = sdad.value();
                dynamic = DynamicSignature.verify(iccKey, sdadBytes, un);
                if (dynamic.length < 1) {
                    return false;
                }
                // Dynamic data: ICC dynamic number length + number, CID, AC (8), transaction data hash (20).
                int recoveredLen = dynamic[0] & 0xFF;
                if (recoveredLen < 1 || dynamic.length < recoveredLen + 1 + 1 + 8 + 20) {
                    return false;
                }
                int pos = recoveredLen + 1;
                // The whole CID byte, not just its top bits, must match the one from GENERATE AC.
                if ((dynamic[pos] & 0xFF) != expectedCidByte) {
                    return false;
                }
                hash = transactionDataHash(acResponse);
                expected = Arrays.copyOfRange(dynamic, pos + 9, pos + 29);
                // Compared in constant time over the 20-byte SHA-1 values.
                if (!Bytes.constantTimeEquals(hash, expected)) {
                    return false;
                }
                // The signed AC replaces any 9F26 from the response, and the ICC dynamic number is
                // kept as 9F4C.
                putCard(0x9F26, Arrays.copyOfRange(dynamic, pos + 1, pos + 9));
                putCard(0x9F4C, Arrays.copyOfRange(dynamic, 1, recoveredLen + 1));
                return true;
            } catch (OdaException | TlvParseException e) {
                return false;
            } finally {
                Bytes.wipe(pan);
                Bytes.wipe(dynamic);
                Bytes.wipe(sdadBytes);
                Bytes.wipe(hash);
                Bytes.wipe(expected);
                for (byte[] value : tlvValues) {
                    Bytes.wipe(value);
                }
            }
        }

        /**
         * SHA-1 over, in order, the last PDOL data sent, the CDOL1 data and the children of the 77
         * template except 9F4B. pdolData is the rebuilt value after GPO retries.
         */
        private byte[] transactionDataHash(ResponseApdu acResponse) {
            MessageDigest sha1;
            try {
                sha1 = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA-1 unavailable", e);
            }
            if (pdolData != null) {
                sha1.update(pdolData);
            }
            if (cdolData != null) {
                sha1.update(cdolData);
            }
            acResponse.digestChildrenExcept(sha1, 0x77, 0x9F4B);
            return sha1.digest();
        }

        /**
         * The lambda runs only when certificate recovery digests static data. It covers the ODA
         * records in read order, then the AIP when 9F4A is present. Any tag list other than the
         * single byte 0x82 fails with MISSING_DATA.
         */
        private StaticDataSource staticData() {
            return digest -> {
                for (int i = 0; i < odaRecords.size(); i++) {
                    if (odaWholeRecord.get(i)) {
                        odaRecords.get(i).digestData(digest);
                    } else {
                        odaRecords.get(i).digestTemplateValue(digest, 0x70);
                    }
                }
                Tlv tagList = card.get(0x9F4A);
                if (tagList != null) {
                    byte[] list = tagList.value();
                    try {
                        if (list.length != 1 || (list[0] & 0xFF) != 0x82) {
                            throw new OdaException(OdaException.Code.MISSING_DATA);
                        }
                    } finally {
                        Bytes.wipe(list);
                    }
                    byte[] aip = card.get(0x82).value();
                    try {
                        digest.update(aip);
                    } finally {
                        Bytes.wipe(aip);
                    }
                }
            };
        }

        /**
         * PAN from tag 5A, otherwise the Track 2 Equivalent Data digits before the separator,
         * padded with F to whole bytes; null if neither yields a valid PAN.
         */
        private byte[] pan() {
            Tlv panTlv = card.get(0x5A);
            if (panTlv != null && panTlv.length() >= 6 && panTlv.length() <= 10) {
                return panTlv.value();
            }
            Tlv track2Tlv = card.get(0x57);
            if (track2Tlv == null) {
                return null;
            }
            byte[] track2Bytes = track2Tlv.value();
            try {
                int nibbles = 0;
                while (nibbles < track2Bytes.length * 2) {
                    int nib = (nibbles & 1) == 0
                            ? (track2Bytes[nibbles / 2] >> 4) & 0xF
                            : track2Bytes[nibbles / 2] & 0xF;
                    if (nib == 0xD) {
                        break;
                    }
                    if (nib > 9) {
                        return null;
                    }
                    nibbles++;
                }
                if (nibbles < 12 || nibbles > 19) {
                    return null;
                }
                byte[] pan = new byte[(nibbles + 1) / 2];
                System.arraycopy(track2Bytes, 0, pan, 0, pan.length);
                if ((nibbles & 1) == 1) {
                    pan[pan.length - 1] |= (byte) 0x0F;
                }
                return pan;
            } finally {
                Bytes.wipe(track2Bytes);
            }
        }

        /**
         * The command is wiped even when the exchange throws, and the response is tracked for
         * wipe.
         */
        private ResponseApdu transceiveGpo(CardTransport transport, byte[] data) throws CardTransportException {
            CommandApdu gpo = Apdus.getProcessingOptions(data);
            ResponseApdu resp;
            try {
                resp = transport.transceive(gpo);
            } finally {
                gpo.wipe();
            }
            toWipe.add(resp);
            return resp;
        }

        /** Compact list of the PDOL's tags (at most six) for diagnostics. */
        private static String describePdolTags(Tlv dolTlv) {
            if (dolTlv == null) {
                return "NONE";
            }
            byte[] dol = dolTlv.value();
            try {
                List<DolEntry> entries = Dol.parse(dol);
                if (entries.isEmpty()) {
                    return "EMPTY";
                }
                StringBuilder sb = new StringBuilder();
                int limit = Math.min(entries.size(), 6);
                for (int i = 0; i < limit; i++) {
                    if (i > 0) {
                        sb.append('-');
                    }
                    sb.append(Tags.toHex(entries.get(i).tag()));
                }
                if (entries.size() > limit) {
                    sb.append("-PLUS").append(entries.size() - limit);
                }
                return sb.toString();
            } catch (Exception e) {
                return "UNPARSED";
            } finally {
                Bytes.wipe(dol);
            }
        }

        /**
         * A missing PDOL requests nothing; the DOL value is wiped after parsing.
         */
        private static boolean pdolRequestsTag(Tlv dolTlv, int tag) {
            if (dolTlv == null) {
                return false;
            }
            byte[] dol = dolTlv.value();
            try {
                for (DolEntry entry : Dol.parse(dol)) {
                    if (entry.tag() == tag) {
                        return true;
                    }
                }
                return false;
            } finally {
                Bytes.wipe(dol);
            }
        }

        /**
         * A missing DOL yields an empty array, which the GENERATE AC calls turn into a command
         * without data.
         */
        private byte[] buildDolData(Tlv dolTlv) {
            if (dolTlv == null) {
                return new byte[0];
            }
            byte[] dol = dolTlv.value();
            try {
                return Dol.build(Dol.parse(dol), terminal);
            } finally {
                Bytes.wipe(dol);
            }
        }

        /**
         * Walks templates depth-first and keeps the first TLV per tag, so later records cannot
         * override an earlier value; duplicates are wiped at once.
         */
        private void collect(List<Tlv> items) {
            for (Tlv tlv : items) {
                if (tlv.isConstructed()) {
                    collect(tlv.children());
                } else if (!card.containsKey(tlv.tag())) {
                    card.put(tlv.tag(), tlv);
                } else {
                    tlv.wipe();
                }
            }
        }

        private byte[] valueOrNull(int tag) {
            Tlv tlv = card.get(tag);
            return tlv == null ? null : tlv.value();
        }

        /**
         * Replaces and wipes any previous TLV for the tag, then wipes the array passed in.
         */
        private void putCard(int tag, byte[] value) {
            Tlv old = card.put(tag, Tlv.primitive(tag, value));
            if (old != null) {
                old.wipe();
            }
            Bytes.wipe(value);
        }

        /**
         * Builds the record handed to the online request: card copies of terminal-sourced tags
         * are replaced with the terminal's values, and the DF name is taken from the selection.
         */
        private CardDataRecord buildRecord() {
            int[] terminalTags = {0x9F37, 0x9F02, 0x9F03, 0x5F2A, 0x9A, 0x9C, 0x9F1A, 0x95, 0x9B,
                    0x9F33, 0x9F35, 0x9F34, 0x9F09, 0x9F1E};
            int[] replaceOnlyTags = {0x9F21, 0x9F41, 0x9F66};
            for (int tag : terminalTags) {
                Tlv fromCard = card.remove(tag);
                if (fromCard != null) {
                    fromCard.wipe();
                }
            }
            List<Integer> replacedByTerminal = new ArrayList<>();
            for (int tag : replaceOnlyTags) {
                Tlv fromCard = card.remove(tag);
                if (fromCard != null) {
                    fromCard.wipe();
                    replacedByTerminal.add(tag);
                }
            }
            for (int tag : new int[]{0x84, 0x4F}) {
                Tlv fromCard = card.remove(tag);
                if (fromCard != null) {
                    fromCard.wipe();
                }
            }
            List<Tlv> out = new ArrayList<>(card.values());
            for (int tag : terminalTags) {
                byte[] value = terminal.get(tag);
                if (value != null) {
                    out.add(Tlv.primitive(tag, value));
                }
            }
            for (int tag : replacedByTerminal) {
                byte[] value = terminal.get(tag);
                if (value != null) {
                    out.add(Tlv.primitive(tag, value));
                }
            }
            byte[] name = activation.selectedDfName();
            try {
                out.add(Tlv.primitive(0x84, name));
            } finally {
                Bytes.wipe(name);
            }
            return new CardDataRecord(out, activation.fci());
        }

        /**
         * Responses and terminal values are always wiped; parsed roots and card TLVs only when
         * nothing was handed off. The card map and root list are cleared in both cases.
         */
        void wipe() {
            for (ResponseApdu response : toWipe) {
                response.wipe();
            }
            if (!handedOff) {
                for (Tlv root : parsedRoots) {
                    root.wipe();
                }
                for (Tlv tlv : card.values()) {
                    tlv.wipe();
                }
            }
            parsedRoots.clear();
            card.clear();
            for (byte[] buffer : buffers) {
                Bytes.wipe(buffer);
            }
            for (byte[] value : terminal.values()) {
                Bytes.wipe(value);
            }
            Bytes.wipe(pdolData);
            Bytes.wipe(cdolData);
        }
    }
}
