/*
 * Runs one contactless qVSDC card tap. After the activation and configuration gates, a per-tap
 * Session sends GET PROCESSING OPTIONS with a PDOL built from terminal data, reads the AFL records
 * and may run fast DDA. It then picks a CVM from the card's qualifiers and turns the card's
 * cryptogram decision into a decline or an online request carrying a CardDataRecord. The Session
 * keeps the card's primitive tags in one map keyed by tag, filled in arrival order with the first
 * copy winning, and later checks, fDDA and the final record all read that map. Terminal values sit
 * in a second map that the PDOL, the signed dynamic data and the record draw from. Every buffer
 * that held card or terminal data is tracked so that Session.wipe, always called from a finally
 * block, can clear it; only TLVs handed to an online request are spared.
 */
package ng.com.gwabs.softpos.kernel.visa;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ng.com.gwabs.softpos.kernel.apdu.Apdus;
import ng.com.gwabs.softpos.kernel.apdu.CommandApdu;
import ng.com.gwabs.softpos.kernel.apdu.ResponseApdu;
import ng.com.gwabs.softpos.kernel.api.CardDataRecord;
import ng.com.gwabs.softpos.kernel.api.ContactlessKernel;
import ng.com.gwabs.softpos.kernel.api.KernelActivation;
import ng.com.gwabs.softpos.kernel.api.KernelId;
import ng.com.gwabs.softpos.kernel.api.KernelOutcome;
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
 * The Visa contactless kernel — <b>Visa Quick Visa Smart Debit/Credit (qVSDC)</b>.
 *
 * <p>A card answering GPO with a Format 1 (MSD) response is reported
 * {@link KernelOutcome.Reason#UNSUPPORTED_CARD}.
 *
 * <h2>The qVSDC flow</h2>
 * <ol>
 *   <li><b>GET PROCESSING OPTIONS</b> with the {@code 9F66} Terminal Transaction
 *       Qualifiers and the PDOL. The response must be a Format 2 ({@code 77}) template
 *       carrying the AIP {@code 82} and optionally the AFL {@code 94}.</li>
 *   <li><b>Read records</b> over the AFL, collecting the card data and the records
 *       flagged for offline data authentication.</li>
 *   <li><b>Fast DDA</b> when the AIP offers it, the configuration allows it and the TTQ
 *       announces it.</li>
 *   <li><b>CVM from the {@code 9F6C} CTQ</b>: online PIN, consumer device CVM, signature
 *       (not supported) or no CVM.</li>
 *   <li><b>Decide with the Cryptogram Information Data</b>: an AAC (or the reserved
 *       value) declines, anything else becomes an online request.</li>
 * </ol>
 *
 * <p>Any unexpected status word, non-template record, missing required tag or bad
 * length ends the application.
 */
public final class VisaKernel implements ContactlessKernel {

    /** ISO 7816 status words the flow has to react to. */
    static final int SW_OK = 0x9000;
    /**
     * 6985 lets selection move to the next application, 6986 asks for another interface, and 6984
     * may trigger one GPO retry without the CVM-required TTQ bit; any other non-9000 word on GPO
     * ends the application as a decline.
     */
    static final int SW_CONDITIONS_NOT_SATISFIED = 0x6985;
    static final int SW_REFERENCE_DATA_NOT_USABLE = 0x6984;
    static final int SW_TRY_ANOTHER_INTERFACE = 0x6986;

    /**
     * Shared by every Session: the TTQ base, capability tags, CVM support flags and whether fDDA
     * may run.
     */
    private final VisaConfig config;
    /**
     * Used only during fDDA, for the CA key lookup and again inside issuer certificate recovery.
     */
    private final CapkStore capks;

    /**
     * @param capks the CA public keys; the lookup is by the selected AID's RID and the
     *              card's CA public key index.
     */
    public VisaKernel(VisaConfig config, CapkStore capks) {
        this.config = config;
        this.capks = capks;
    }

    @Override
    public KernelId id() {
        return KernelId.VISA;
    }

    @Override
    public KernelOutcome process(CardTransport card, KernelActivation activation) throws CardTransportException {
        // Both gates are checked before any APDU is sent, so a tap that fails them never touches
        // the card; the indicators' refusal is reported as a limit being exceeded.
        if (!activation.indicators().contactlessAllowed()) {
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.LIMIT_EXCEEDED);
        }
        if (!config.qvsdcSupported()) {
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.UNSUPPORTED_CARD);
        }
        // A new Session per call keeps each tap's card data in its own maps and lists.
        Session session = new Session(activation);
        try {
            return session.run(card);
        } catch (TlvParseException e) {
            // A malformed TLV in a GPO or record response surfaces here as CARD_MALFORMED, while
            // transport failures propagate to the caller.
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
        } finally {
            // Runs on every exit path, including transport exceptions, so card and terminal
            // buffers are cleared however the tap ends.
            session.wipe();
        }
    }

    /** One transaction. Owns everything sensitive it collects from the card. */
    private final class Session {
        private final KernelActivation activation;
        /**
         * Seeded with the context's terminal data and then the kernel's own tags; the PDOL data,
         * the fDDA dynamic data and the final record all read from it.
         */
        private final Map<Integer, byte[]> terminal;
        /**
         * The session's working TTQ; the map holds a separate copy, so any change here must be put
         * into the map again, as the GPO retry does.
         */
        private final byte[] ttq;
        /**
         * Placed in the terminal map by reference, so bits set during fDDA reach the record
         * without another put.
         */
        private final byte[] tvr = new byte[5];
        /** Card-supplied data collected across the flow, keyed by tag. */
        private final Map<Integer, Tlv> card = new LinkedHashMap<>();
        /** Responses of the records the AFL flags for offline data authentication. */
        private final List<ResponseApdu> odaRecords = new ArrayList<>();
        /** Per ODA record: hash the whole data field (SFI above 10) or only the 70 template's value. */
        private final List<Boolean> odaWholeRecord = new ArrayList<>();
        /** Every response whose buffer holds card data, for the final wipe. */
        private final List<ResponseApdu> toWipe = new ArrayList<>();
        /** Parsed response TLVs whose value buffers may be forwarded only to an online request. */
        private final List<Tlv> parsedRoots = new ArrayList<>();
        /**
         * Set only once an online request is built; it stops wipe from clearing the parsed TLVs
         * the record now uses.
         */
        private boolean handedOff = false;

        Session(KernelActivation activation) {
            this.activation = activation;
            // The kernel's tags are put after this call, so they replace any context entries with
            // the same tags.
            this.terminal = activation.context().terminalData(activation.aidConfig());
            this.ttq = buildTtq();
            terminal.put(0x9F66, ttq.clone()); // TTQ
            terminal.put(0x95, tvr); // TVR
            terminal.put(0x9F33, config.terminalCapabilities());
            terminal.put(0x9F40, config.additionalTerminalCapabilities());
            // The terminal type is the low eight bits of the configured int.
            terminal.put(0x9F35, new byte[] { (byte) config.terminalType() });
            terminal.put(0x9F09, config.applicationVersion());
            byte[] serial = config.ifdSerialNumber();
            // Without a configured serial number the terminal map has no 9F1E, so the final record
            // carries none.
            if (serial != null) {
                terminal.put(0x9F1E, serial); // IFD serial number
            }
            // CVM results until a CVM is chosen: no CVM performed, result unknown.
            terminal.put(0x9F34, new byte[] { 0x3F, 0x00, 0x00 });
        }

        /**
         * TTQ bits that drive this tap, applied to the scheme's base TTQ:
         * <ul>
         *   <li><b>Byte 2 {@code b8}</b> (0x80, "Online cryptogram required") when the
         *       configuration demands online authorisation or the selection indicators
         *       report the floor limit is exceeded.</li>
         *   <li><b>Byte 2 {@code b7}</b> (0x40, "CVM required") when the selection
         *       indicators require a CVM.</li>
         * </ul>
         */
        private byte[] buildTtq() {
            // Changed in place and returned; the constructor stores a clone of the result in the
            // terminal map.
            byte[] ttq = config.ttqBase();
            // Index 1 is TTQ byte 2; with both conditions true a byte 2 of 00 becomes C0.
            if (config.alwaysOnline() || activation.indicators().floorLimitExceeded()) {
                ttq[1] |= (byte) 0x80;
            }
            if (activation.indicators().cvmRequired()) {
                ttq[1] |= (byte) 0x40;
            }
            return ttq;
        }

        KernelOutcome run(CardTransport transport) throws CardTransportException {
            // The first GPO always carries the TTQ built in the constructor.
            ResponseApdu gpo = executeGpo(transport);
            // The retry happens at most once and only when all four conditions hold; if the
            // reselect fails, the original 6984 falls through to the CARD_DECLINED end below.
            if (gpo.sw() == SW_REFERENCE_DATA_NOT_USABLE
                    && (ttq[1] & 0x40) != 0 && config.onlinePinSupported()
                    && reselectApplication(transport)) {
                // The card refused the GPO with "CVM required" set: select the application
                // again and retry without that bit, leaving the CVM to the CTQ policy below.
                ttq[1] &= ~(byte) 0x40;
                // Stores a fresh copy of the changed TTQ and wipes the previous copy the map
                // returns, so the retried PDOL carries the new bits.
                Bytes.wipe(terminal.put(0x9F66, ttq.clone()));
                gpo = executeGpo(transport);
            }
            // 6985 is the only status word that lets selection continue with another application
            // instead of ending the tap.
            if (gpo.sw() == SW_CONDITIONS_NOT_SATISFIED) {
                return KernelOutcome.of(KernelOutcome.Type.SELECT_NEXT, KernelOutcome.Reason.CARD_DECLINED);
            }
            if (gpo.sw() == SW_TRY_ANOTHER_INTERFACE) {
                // 6986: the card asks for another interface; report that rather than a decline.
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.TRY_ANOTHER_INTERFACE, gpoErrorDetail(gpo.sw()));
            }
            if (gpo.sw() != SW_OK) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.CARD_DECLINED, gpoErrorDetail(gpo.sw()));
            }
            List<Tlv> gpoTlv = gpo.parseTlv();
            // Registered before any shape check, so even a rejected response's parsed trees are
            // wiped by Session.wipe.
            parsedRoots.addAll(gpoTlv);
            // The data field must hold exactly one top-level element; anything after the template
            // counts as malformed.
            if (gpoTlv.size() != 1) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.CARD_MALFORMED);
            }
            if (gpoTlv.get(0).tag() == 0x80) {
                // Format 1 response: an MSD card, which this kernel does not support.
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.UNSUPPORTED_CARD, "VISA:GPO_MSD_FMT1");
            }
            // 77 = GPO Response Message Template Format 2.
            if (gpoTlv.get(0).tag() != 0x77) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
            }
            // Nested templates are recursed into, so only primitive tags land in the card map.
            collect(gpoTlv.get(0).children());
            if (!card.containsKey(0x82)) { // AIP
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
            }

            // With no AFL no records are read, and the required-tag check below then passes only
            // if the GPO template itself carried those tags.
            Tlv aflTlv = card.get(0x94);
            if (aflTlv != null) {
                for (Afl.Entry entry : Afl.parse(aflTlv.value())) {
                    // Records are read in AFL order, and that order is also the hashing order for
                    // fDDA.
                    for (int r = entry.first(); r <= entry.last(); r++) {
                        ResponseApdu response = transport.transceive(Apdus.readRecord(r, entry.sfi()));
                        // Tracked before the status check so a failed read is still wiped.
                        toWipe.add(response);
                        if (response.sw() != SW_OK) {
                            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
                        }
                        List<Tlv> recTlv = response.parseTlv();
                        parsedRoots.addAll(recTlv);
                        // Each record must be a single 70 template; a tag already seen in the GPO
                        // or an earlier record is dropped by collect.
                        if (recTlv.size() != 1 || recTlv.get(0).tag() != 0x70) {
                            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
                        }
                        collect(recTlv.get(0).children());
                        // The whole response is kept, not just the collected tags, because fDDA
                        // later hashes the raw record bytes.
                        if (entry.isOda(r)) {
                            odaRecords.add(response);
                            // SFI 11 and above: the whole data field is static data;
                            // SFI 1-10: only the value of the 70 template.
                            odaWholeRecord.add(entry.sfi() > 10);
                        }
                    }
                }
            }

            // Track 2, Application Cryptogram, CID, ATC, Issuer Application Data.
            for (int required : new int[] { 0x57, 0x9F26, 0x9F27, 0x9F36, 0x9F10 }) {
                // All five must appear somewhere in the GPO response or the records.
                if (!card.containsKey(required)) {
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
                }
            }
            // Track 2 may be at most 19 bytes, and the cryptogram, CID and ATC must have exact
            // lengths; 9F10 only has to exist.
            if (card.get(0x57).length() > 19 || card.get(0x9F26).length() != 8
                    || card.get(0x9F27).length() != 1 || card.get(0x9F36).length() != 2) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
            }

            // The PAN in track 2 must match the application PAN.
            if (!track2PanMatchesApplicationPan()) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.CARD_MALFORMED);
            }

            // Both bytes read 0 when 9F6C is absent or not two bytes, which leaves every CVM and
            // fDDA-fallback bit clear.
            int ctq1 = ctqByte(0), ctq2 = ctqByte(1);
            byte[] aip = card.get(0x82).value();
            boolean fddaAvailable;
            try {
                // Only a two-byte AIP with byte 1 bit 0x20 counts; an AIP of any other length
                // disables fDDA.
                fddaAvailable = aip.length == 2 && (aip[0] & 0x20) != 0;
            } finally {
                Bytes.wipe(aip);
            }
            // Fast DDA is attempted when the AIP offers DDA, the configuration supports ODA
            // for online transactions and the TTQ announces it.
            boolean fddaAttempted = fddaAvailable
                    && config.odaForOnlineSupported()
                    && (ttq[0] & 0x01) != 0;
            // Stays false when fDDA is not attempted; the CDCVM branch below checks attempted and
            // passed together.
            boolean fddaPassed = false;
            if (fddaAttempted) {
                // CTQ_ALTERED is handled first because it declines whatever the CTQ
                // online-fallback bit says.
                Fdda fdda = performFdda();
                // A valid signature over a CTQ copy that disagrees with 9F6C: decline.
                if (fdda == Fdda.CTQ_ALTERED) {
                    tvr[0] |= (byte) 0x08; // TVR byte 1 b4: DDA failed
                    return KernelOutcome.of(KernelOutcome.Type.DECLINED,
                            KernelOutcome.Reason.ODA_FAILED, "VISA:FDDA_CTQ_ALTERED");
                }
                // A failed fDDA may still go online when CTQ byte 1 b6 asks for it;
                // otherwise the tap is declined.
                fddaPassed = fdda == Fdda.PASSED;
                // Example: fDDA fails and CTQ byte 1 is 20, so the tap continues toward an online
                // request with fddaPassed false; with CTQ byte 1 at 00 it is declined here.
                if (!fddaPassed && (ctq1 & 0x20) == 0) {
                    // Set in the shared TVR array before the detail string is built, so the TVR in
                    // that string includes the bit.
                    tvr[0] |= (byte) 0x08; // TVR byte 1 b4: DDA failed
                    return KernelOutcome.of(KernelOutcome.Type.DECLINED,
                            KernelOutcome.Reason.ODA_FAILED,
                            String.format(Locale.US, "VISA:FDDA_FAIL_TVR=%s_CTQ=%02X%02X",
                                    Hex.encode(tvr), ctq1, ctq2));
                }
            }

            // CVM from the CTQ: byte 1 b8 online PIN, byte 2 b8 consumer device CVM,
            // byte 1 b7 signature; otherwise online PIN when a CVM is required, else none.
            boolean cvmRequired = activation.indicators().cvmRequired();
            KernelOutcome.Cvm cvm;
            // Branch order is priority: online PIN from CTQ byte 1 beats consumer device CVM,
            // which beats signature, which beats the indicator's CVM requirement.
            if ((ctq1 & 0x80) != 0) {
                if (!config.onlinePinSupported()) {
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                            KernelOutcome.Reason.CVM_FAILED,
                            String.format(Locale.US, "VISA:CVM_FAIL_CTQ=%02X%02X", ctq1, ctq2));
                }
                cvm = KernelOutcome.Cvm.ONLINE_PIN;
            } else if ((ctq2 & 0x80) != 0 && cardAuthenticationCtqMismatch()) {
                return KernelOutcome.of(KernelOutcome.Type.DECLINED,
                        KernelOutcome.Reason.CARD_DECLINED, "VISA:CDCVM_CTQ_MISMATCH");
            } else if ((ctq2 & 0x80) != 0 && config.consumerDeviceCvmSupported()
                    && (!fddaAttempted || fddaPassed)) {
                cvm = KernelOutcome.Cvm.CONSUMER_DEVICE_CVM;
            } else if ((ctq1 & 0x40) != 0) {
                // Reached only when neither online PIN nor an accepted CDCVM applies.
                return KernelOutcome.signatureNotSupported();
            } else if (cvmRequired) {
                if (!config.onlinePinSupported()) {
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                            KernelOutcome.Reason.CVM_FAILED,
                            String.format(Locale.US, "VISA:CVM_FAIL_CTQ=%02X%02X", ctq1, ctq2));
                }
                cvm = KernelOutcome.Cvm.ONLINE_PIN;
            } else {
                // Reached with the CTQ CVM bits clear and no CVM required, for example when 9F6C
                // is absent.
                cvm = KernelOutcome.Cvm.NO_CVM;
            }
            // Replaces the placeholder set in the constructor, so the record carries the chosen
            // CVM.
            terminal.put(0x9F34, cvmResults(cvm));

            // --- The card's cryptogram decision ------------------------------
            byte[] cidBytes = card.get(0x9F27).value();
            int cid;
            try {
                // Only the top two CID bits count: 00 and C0 decline, while 40 and 80 both lead to
                // an online request.
                cid = cidBytes[0] & 0xC0;
            } finally {
                Bytes.wipe(cidBytes);
            }
            if (cid == 0x00 || cid == 0xC0) {
                return KernelOutcome.of(KernelOutcome.Type.DECLINED, KernelOutcome.Reason.CARD_DECLINED,
                        String.format(Locale.US, "VISA:GPO_AAC_CID=%02X_CTQ=%02X%02X_TTQ=%s",
                                cid, ctq1, ctq2, Hex.encode(ttq)));
            }

            // Built before the map is cleared, because the record takes its TLVs from the card
            // map.
            CardDataRecord record = buildRecord();
            // Clearing only drops the map's references; the TLVs now in the record are not wiped.
            card.clear();
            handedOff = true;
            return KernelOutcome.onlineRequest(cvm, record);
        }

        private ResponseApdu executeGpo(CardTransport transport) throws CardTransportException {
            // The PDOL data holds terminal values; wipe it and the command once sent.
            byte[] pdolData = buildPdolData();
            CommandApdu command = Apdus.getProcessingOptions(pdolData);
            // The payload is wiped once the command exists, and the command is wiped after the
            // exchange whether or not it succeeds.
            Bytes.wipe(pdolData);
            try {
                ResponseApdu response = transport.transceive(command);
                // Only a completed exchange yields a response to track; a transport exception
                // propagates with nothing added.
                toWipe.add(response);
                return response;
            } finally {
                command.wipe();
            }
        }

        private boolean reselectApplication(CardTransport transport) throws CardTransportException {
            // The DF name buffer is wiped as soon as the SELECT command is built.
            byte[] name = activation.selectedDfName();
            CommandApdu select;
            try {
                select = Apdus.selectByName(name);
            } finally {
                Bytes.wipe(name);
            }
            ResponseApdu response;
            try {
                response = transport.transceive(select);
            } finally {
                select.wipe();
            }
            toWipe.add(response);
            // Only the reselect's success matters; its response is kept just so it can be wiped.
            return response.isSuccess();
        }

        /**
         * Builds the GPO error reason: status word, TTQ and the PDOL's tag:length entries,
         * cut to at most 96 characters.
         */
        private String gpoErrorDetail(int sw) {
            // The limit applies to the whole detail string, prefix included.
            final int max = 96;
            String prefix = String.format(Locale.US, "VISA:GPO_SW=%04X_TTQ=%s_PDOL=",
                    sw, Hex.encode(ttq));
            String pdolSummary = "NONE";
            Tlv pdol = TlvSearch.first(activation.fci(), 0x9F38).orElse(null);
            if (pdol != null && pdol.length() > 0) {
                byte[] pdolBytes = pdol.value();
                // BAD stays if parsing throws, and any entries already gathered are discarded.
                pdolSummary = "BAD";
                try {
                    // The budget is what the prefix leaves of the 96 characters; each entry costs
                    // its length plus one for the dash before it, except the first.
                    int budget = max - prefix.length();
                    StringBuilder entries = new StringBuilder();
                    for (DolEntry entry : Dol.parse(pdolBytes)) {
                        String item = Tags.toHex(entry.tag()) + ":" + entry.length();
                        int add = item.length() + (entries.length() > 0 ? 1 : 0);
                        // Stops at the first entry that would overflow, so the summary is always a
                        // run of leading PDOL entries; if even the first does not fit, TRUNC is
                        // reported.
                        if (entries.length() + add > budget) {
                            break;
                        }
                        if (entries.length() > 0) {
                            entries.append('-');
                        }
                        entries.append(item);
                    }
                    pdolSummary = entries.length() > 0 ? entries.toString() : "TRUNC";
                } catch (TlvParseException e) {
                    // Keep BAD: the GPO itself is already the primary error.
                } finally {
                    Bytes.wipe(pdolBytes);
                }
            }
            String detail = prefix + pdolSummary;
            // Handles a prefix that alone passes 96 characters, where the budget went negative and
            // no entry fit.
            return detail.length() > max ? detail.substring(0, max) : detail;
        }

        /** Builds the {@code 83} payload the PDOL demands, drawing values from terminal data. */
        private byte[] buildPdolData() {
            // A missing PDOL gives an empty 83 payload.
            Tlv pdol = TlvSearch.first(activation.fci(), 0x9F38).orElse(null);
            if (pdol == null) {
                return new byte[0];
            }
            byte[] pdolBytes = pdol.value();
            try {
                // Each requested tag is drawn from the terminal map, so what the constructor or
                // the retry put there is what the card receives.
                return Dol.build(Dol.parse(pdolBytes), terminal);
            } finally {
                Bytes.wipe(pdolBytes);
            }
        }

        /** Keeps card tags, dropping a duplicate past the first occurrence, recursively. */
        private void collect(List<Tlv> items) {
            // The first occurrence of a tag wins: the GPO beats any record, and earlier records
            // beat later ones.
            for (Tlv t : items) {
                if (t.isConstructed()) {
                    collect(t.children());
                } else if (!card.containsKey(t.tag())) {
                    card.put(t.tag(), t);
                } else {
                    // The duplicate is cleared at once; its parent tree still sits in parsedRoots.
                    t.wipe();
                }
            }
        }

        /** Byte {@code i} of the Card Transaction Qualifiers {@code 9F6C}, or 0 when absent. */
        private int ctqByte(int i) {
            Tlv ctq = card.get(0x9F6C);
            // A CTQ of any length other than two is treated as absent, not as malformed.
            if (ctq == null || ctq.length() != 2) {
                return 0x00;
            }
            byte[] v = ctq.value();
            try {
                return v[i] & 0xFF;
            } finally {
                Bytes.wipe(v);
            }
        }

        /**
         * True when the Card Authentication Related Data {@code 9F69} is version 01 and its
         * copy of the CTQ (bytes 6-7) differs from {@code 9F6C}.
         */
        private boolean cardAuthenticationCtqMismatch() {
            Tlv related = card.get(0x9F69);
            // Fewer than seven bytes, or a version other than 01, means no comparison and so no
            // mismatch.
            if (related == null || related.length() < 7) {
                return false;
            }
            byte[] values = related.value();
            try {
                if ((values[0] & 0xFF) != 0x01) {
                    return false;
                }
                // Bytes 5 and 6 hold the card's CTQ copy; for example 9F69 01 xx xx xx xx 20 80
                // against 9F6C 20 00 returns true.
                return (values[5] & 0xFF) != ctqByte(0) || (values[6] & 0xFF) != ctqByte(1);
            } finally {
                Bytes.wipe(values);
            }
        }

        /**
         * Fast Dynamic Data Authentication.
         *
         * <ol>
         *   <li>Load the CA key by the selected AID's RID and the card's CA public key
         *       index.</li>
         *   <li>Recover the issuer public key and then the ICC public key from their
         *       certificates.</li>
         *   <li>Verify the Signed Dynamic Application Data {@code 9F4B} over the terminal
         *       dynamic data.</li>
         * </ol>
         *
         * <p>Any failure along the way is reported as {@link Fdda#FAILED}.
         */
        private Fdda performFdda() {
            Tlv sdad = card.get(0x9F4B);
            Tlv indexTlv = card.get(0x8F);
            Tlv issuerCert = card.get(0x90);
            Tlv issuerExponent = card.get(0x9F32);
            Tlv iccCert = card.get(0x9F46);
            Tlv iccExponent = card.get(0x9F47);
            // Missing signature, certificates or exponents, or a CA index that is not exactly one
            // byte, fail before any RSA work; the remainders 92 and 9F48 are optional and are
            // passed as null when absent.
            if (sdad == null || indexTlv == null || indexTlv.length() != 1
                    || issuerCert == null || issuerExponent == null
                    || iccCert == null || iccExponent == null) {
                return Fdda.FAILED;
            }

            byte[] pan = null;
            byte[] dynamicData = null;
            byte[] terminalDynamic = null;
            // Copies of card values handed to the ODA code; every one gets wiped.
            List<byte[]> toWipe = new ArrayList<>();
            try {
                pan = pan();
                if (pan == null) {
                    return Fdda.FAILED;
                }
                LocalDate today = activation.context().date();
                // The RID is the first five bytes of the configured AID; copyOf pads a shorter AID
                // with zeros.
                byte[] rid = Arrays.copyOf(activation.aidConfig().aid(), 5);
                int index = copy(indexTlv, toWipe)[0] & 0xFF;
                // No key for this RID and index becomes a NO_CAPK failure, which the catch below
                // turns into FAILED.
                Capk capk = capks.find(rid, index, today)
                        .orElseThrow(() -> new OdaException(OdaException.Code.NO_CAPK));
                capk.verifyUsable(today);
                RsaPublicKey issuerKey = IssuerCertificate.recover(capk,
                        copy(issuerCert, toWipe), copy(card.get(0x92), toWipe),
                        copy(issuerExponent, toWipe), pan, today, capks);
                // Static data goes in as a callback, so the recorded responses are hashed when ICC
                // certificate recovery runs it.
                RsaPublicKey iccKey = IccCertificate.recover(issuerKey,
                        copy(iccCert, toWipe), copy(card.get(0x9F48), toWipe),
                        copy(iccExponent, toWipe), staticData(), pan, today);
                terminalDynamic = terminalDynamicData();
                // The recovered dynamic data returned here is checked and then wiped in the
                // finally block.
                dynamicData = DynamicSignature.verify(iccKey,
                        copy(sdad, toWipe), terminalDynamic);
                // ICC Dynamic Number, length-prefixed inside the recovered block.
                if (!iccDynamicDataWellFormed(dynamicData)) {
                    return Fdda.FAILED;
                }
                // A valid signature whose CTQ copy disagrees with 9F6C.
                if (cardAuthenticationCtqMismatch()) {
                    return Fdda.CTQ_ALTERED;
                }
                return Fdda.PASSED;
            } catch (OdaException e) {
                return Fdda.FAILED;
            } finally {
                // Every buffer is wiped on every path, including early returns and exceptions.
                Bytes.wipe(pan);
                Bytes.wipe(dynamicData);
                Bytes.wipe(terminalDynamic);
                for (byte[] wipe : toWipe) {
                    Bytes.wipe(wipe);
                }
            }
        }

        /**
         * Registers the value for wiping; a missing tag gives null and registers nothing.
         */
        private byte[] copy(Tlv t, List<byte[]> toWipe) {
            if (t == null) {
                return null;
            }
            byte[] v = t.value();
            toWipe.add(v);
            return v;
        }

        /**
         * When both Track 2 Equivalent Data and the PAN {@code 5A} are present, the PAN
         * digits must equal the track-2 digits before the separator, ending together after
         * at least one digit. When either is missing there is nothing to compare.
         */
        private boolean track2PanMatchesApplicationPan() {
            Tlv panTlv = card.get(0x5A);
            Tlv track2Tlv = card.get(0x57);
            if (panTlv == null || track2Tlv == null) {
                // No comparison is possible, so the check passes.
                return true;
            }
            byte[] pan = panTlv.value();
            byte[] track = track2Tlv.value();
            try {
                // Walks nibbles from the left, and a digit above 9 ends that side. Example: PAN 12
                // 34 5F and track 2 12 34 5D agree on 12345 and both end at nibble 5, giving true;
                // PAN 12 34 against the same track ends at nibble 4 while track 2 shows 5, giving
                // false.
                for (int i = 0;; i++) {
                    // Reading past the end of a buffer counts as F, so the loop always ends.
                    int panDigit = i < pan.length * 2 ? nibble(pan, i) : 0xF;
                    int track2PanDigit = i < track.length * 2 ? nibble(track, i) : 0xF;
                    boolean panEnds = panDigit > 9;
                    boolean track2PanEnds = track2PanDigit > 9;
                    if (panEnds || track2PanEnds) {
                        // Both sides must end at the same nibble, and a PAN with no digits never
                        // matches.
                        return panEnds && track2PanEnds && i > 0;
                    }
                    if (panDigit != track2PanDigit) {
                        return false;
                    }
                }
            } finally {
                Bytes.wipe(pan);
                Bytes.wipe(track);
            }
        }

        private int nibble(byte[] bcd, int index) {
            // Even indices take the high nibble and odd ones the low: index 3 of 12 34 is 4.
            int b = bcd[index / 2] & 0xFF;
            return (index & 1) == 0 ? b >> 4 : b & 0xF;
        }

        private boolean iccDynamicDataWellFormed(byte[] dynamicData) {
            // The first byte is the ICC Dynamic Number length: 03 AA BB CC passes, while 03 AA BB
            // and 00 both fail.
            if (dynamicData.length < 1) {
                return false;
            }
            int dnLength = dynamicData[0] & 0xFF;
            return dnLength >= 1 && dynamicData.length >= dnLength + 1;
        }

        /** Whether the Card Authentication Related Data {@code 9F69} is present with version 01. */
        private boolean fddaVersion01() {
            Tlv related = card.get(0x9F69);
            // Only the version byte is read, unlike cardAuthenticationCtqMismatch, which also
            // requires seven bytes.
            if (related == null || related.length() < 1) {
                return false;
            }
            byte[] values = related.value();
            try {
                return (values[0] & 0xFF) == 1;
            } finally {
                Bytes.wipe(values);
            }
        }

        private StaticDataSource staticData() {
            // The lambda reads odaRecords when the digest runs, not when it is created.
            return digest -> {
                for (int i = 0; i < odaRecords.size(); i++) {
                    // Uses the flag stored while reading: SFI above 10 hashes the whole data
                    // field, SFI 1 to 10 only the value inside the 70 template.
                    if (odaWholeRecord.get(i)) {
                        odaRecords.get(i).digestData(digest);
                    } else {
                        odaRecords.get(i).digestTemplateValue(digest, 0x70);
                    }
                }
                // The Static Data Authentication Tag List may only name the AIP, whose
                // value is then appended to the static data.
                Tlv tagList = card.get(0x9F4A);
                if (tagList != null) {
                    byte[] list = tagList.value();
                    try {
                        // Any tag list other than the single byte 82 fails ODA with MISSING_DATA.
                        if (list.length != 1 || (list[0] & 0xFF) != 0x82) {
                            throw new OdaException(OdaException.Code.MISSING_DATA);
                        }
                    } finally {
                        Bytes.wipe(list);
                    }
                    // The AIP comes after every record, so it is the last input to the hash.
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
         * The terminal data covered by the card's signature: the unpredictable number
         * {@code 9F37}, followed for {@code 9F69} version 01 by the amount {@code 9F02},
         * the currency code {@code 5F2A} and the {@code 9F69} value.
         */
        private byte[] terminalDynamicData() {
            // 9F37 must be present in the terminal map; it is all of the signed terminal data
            // unless 9F69 is version 01.
            byte[] unpredictable = terminal.get(0x9F37);
            if (!fddaVersion01()) {
                // Returned as a clone, so the caller's wipe leaves the terminal map's 9F37 intact.
                return unpredictable.clone();
            }
            byte[] related = card.get(0x9F69).value();
            try {
                return Bytes.concat(unpredictable, terminal.get(0x9F02),
                        terminal.get(0x5F2A), related);
            } finally {
                Bytes.wipe(related);
            }
        }

        /**
         * The PAN from tag {@code 5A} when it has 6-10 bytes, otherwise the 12-19 digits of
         * track 2 before the separator, padded with F.
         */
        private byte[] pan() {
            Tlv panTlv = card.get(0x5A);
            // A 5A of 6 to 10 bytes is used as is; otherwise the PAN comes from track 2.
            if (panTlv != null && panTlv.length() >= 6 && panTlv.length() <= 10) {
                return panTlv.value();
            }
            Tlv track2Tlv = card.get(0x57);
            if (track2Tlv == null) {
                return null;
            }
            byte[] track2 = track2Tlv.value();
            try {
                int nibbles = 0;
                for (; nibbles < track2.length * 2; nibbles++) {
                    // The mask is applied after the shift, so a negative byte's sign extension has
                    // no effect.
                    int n = ((nibbles & 1) == 0 ? track2[nibbles / 2] >> 4 : track2[nibbles / 2]) & 0xF;
                    if (n == 0xD) {
                        break;
                    }
                    // Any non-digit before the D separator rejects the track; a track with no D
                    // counts every nibble as PAN.
                    if (n > 9) {
                        return null;
                    }
                }
                // Example: 16 digits before D give 8 bytes, and 13 digits give 7 bytes whose last
                // low nibble, the D, becomes F through the OR below.
                if (nibbles < 12 || nibbles > 19) {
                    return null;
                }
                byte[] pan = new byte[(nibbles + 1) / 2];
                // Whole bytes are copied from the front, so with an odd count the separator nibble
                // rides along until the OR.
                System.arraycopy(track2, 0, pan, 0, pan.length);
                if ((nibbles & 1) == 1) {
                    pan[pan.length - 1] |= 0x0F;
                }
                return pan;
            } finally {
                Bytes.wipe(track2);
            }
        }

        /** CVM Results {@code 9F34} for the chosen CVM. */
        private byte[] cvmResults(KernelOutcome.Cvm cvm) {
            // Any CVM other than the two listed gets the third result.
            switch (cvm) {
                case ONLINE_PIN:
                    return new byte[] { 0x02, 0x00, 0x00 };
                case CONSUMER_DEVICE_CVM:
                    return new byte[] { 0x01, 0x00, 0x02 };
                default:
                    return new byte[] { 0x1F, 0x00, 0x02 };
            }
        }

        private CardDataRecord buildRecord() {
            // Terminal-owned tags: any card copy is dropped and the terminal's value added.
            int[] terminalTags = { 0x9F37, 0x9F02, 0x9F03, 0x5F2A, 0x9A, 0x9C, 0x9F1A, 0x95,
                    0x9F33, 0x9F35, 0x9F34, 0x9F66, 0x9F09, 0x9F1E };
            for (int tag : terminalTags) {
                Tlv replaced = card.remove(tag);
                if (replaced != null) {
                    replaced.wipe();
                }
            }
            // Tags the record never takes from the card.
            int[] cardTags = { 0x84, 0x4F, 0x9B, 0x9F15, 0x9F39, 0x9F40, 0x9F1D, 0x9F1B,
                    0x5F36, 0x9F7E, 0x9F53 };
            // Removed and not replaced from the terminal, except 84, which is added again from the
            // selected DF name at the end.
            for (int tag : cardTags) {
                Tlv removed = card.remove(tag);
                if (removed != null) {
                    removed.wipe();
                }
            }
            // Terminal tags added only when the card's PDOL asks for them.
            int[] optionalPdolTags = { 0x9F21, 0x9F41 };
            // demanded[i] records whether the PDOL names optionalPdolTags[i].
            boolean[] demanded = new boolean[optionalPdolTags.length];
            // Card copies go in every case, so these tags appear only when the PDOL asks for them
            // and the terminal has a value.
            for (int tag : optionalPdolTags) {
                Tlv replaced = card.remove(tag);
                if (replaced != null) {
                    replaced.wipe();
                }
            }
            Tlv pdolElement = TlvSearch.first(activation.fci(), 0x9F38).orElse(null);
            if (pdolElement != null && pdolElement.length() > 0) {
                byte[] pdol = pdolElement.value();
                try {
                    for (DolEntry entry : Dol.parse(pdol)) {
                        for (int i = 0; i < optionalPdolTags.length; i++) {
                            if (entry.tag() == optionalPdolTags[i]) {
                                demanded[i] = true;
                            }
                        }
                    }
                } finally {
                    Bytes.wipe(pdol);
                }
            }

            // Record order: card tags in first-seen order, then terminal tags in list order, then
            // demanded optional tags, then 84.
            List<Tlv> out = new ArrayList<>(card.values());
            for (int tag : terminalTags) {
                byte[] v = terminal.get(tag);
                if (v != null) {
                    // A terminal tag with no value is left out rather than sent empty.
                    out.add(Tlv.primitive(tag, v));
                }
            }
            for (int i = 0; i < optionalPdolTags.length; i++) {
                if (demanded[i]) {
                    byte[] value = terminal.get(optionalPdolTags[i]);
                    if (value != null) {
                        out.add(Tlv.primitive(optionalPdolTags[i], value));
                    }
                }
            }
            // DF Name of the selected application.
            byte[] selectedAid = activation.selectedDfName();
            try {
                out.add(Tlv.primitive(0x84, selectedAid));
            } finally {
                Bytes.wipe(selectedAid);
            }
            // The FCI is passed on together with the tag list.
            return new CardDataRecord(out, activation.fci());
        }

        /**
         * Wipes every response holding card data, the parsed TLVs unless they were handed
         * off in an online request, the terminal data and the TTQ.
         */
        void wipe() {
            // Responses are wiped on every outcome, online requests included.
            for (ResponseApdu response : toWipe) {
                response.wipe();
            }
            // Skipped after a handoff so the record's TLVs stay readable.
            if (!handedOff) {
                for (Tlv root : parsedRoots) {
                    root.wipe();
                }
            }
            parsedRoots.clear();
            card.clear();
            // Clears every terminal value, including the TVR shared by reference and the map's TTQ
            // copy; the map keeps its entries.
            for (byte[] v : terminal.values()) {
                Bytes.wipe(v);
            }
            // The working TTQ is a separate array from the map's copy, so it needs its own wipe.
            Bytes.wipe(ttq);
        }
    }

    /**
     * Result of fast DDA. {@link #CTQ_ALTERED}: the signature is valid but the signed CTQ
     * copy disagrees with {@code 9F6C}.
     */
    private enum Fdda {
        PASSED, FAILED, CTQ_ALTERED
    }
}
