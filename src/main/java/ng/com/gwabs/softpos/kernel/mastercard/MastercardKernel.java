/*
 * Runs one Mastercard contactless transaction over a card transport. It builds PDOL data from the
 * selection FCI and sends GET PROCESSING OPTIONS, then reads the AFL records, checks the mandatory
 * objects and processing restrictions, chooses a CVM and tests the TVR against the denial action
 * codes. It then sends GENERATE AC, asking for an ARQC (or an AAC on denial), and verifies CDA
 * when it is requested. The kernel object holds only configuration and the CAPK store; each call
 * to process creates a Session whose run method performs these steps in order and whose wipe
 * always runs afterwards. Card objects go into one map and terminal objects into another that DOL
 * building reads. When the card returns an online-capable cryptogram, the collected objects are
 * handed to a CardDataRecord and are no longer wiped by the session.
 */
package ng.com.gwabs.softpos.kernel.mastercard;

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
 * The Mastercard contactless kernel: GET PROCESSING OPTIONS, record reading, processing restrictions, CVM
 * processing, a denial check of the TVR against the issuer and terminal action codes, and a GENERATE AC requesting
 * an ARQC, with CDA verification when requested.
 */
public final class MastercardKernel implements ContactlessKernel {

    /** P1 of GENERATE AC requesting an ARQC. */
    static final int P1_ARQC = 0x80;
    /** P1 of GENERATE AC requesting an AAC. */
    static final int P1_AAC = 0x00;
    /** P1 bit requesting combined DDA/AC generation (CDA). */
    static final int P1_CDA = 0x10;

    /**
     * Status words tested on the GPO response: 6985 sends the reader to the next application, 6986
     * ends with TRY_ANOTHER_INTERFACE, and anything else that is not 9000 ends with CARD_DECLINED.
     */
    static final int SW_OK = 0x9000;
    static final int SW_CONDITIONS_NOT_SATISFIED = 0x6985;
    static final int SW_TRY_ANOTHER_INTERFACE = 0x6986;

    /**
     * Arrays taken from this configuration are placed in each session's terminal map. There some
     * bits may be cleared, and every terminal value is wiped when the session ends.
     */
    private final MastercardConfig config;
    /**
     * Used in CDA to look up the CA public key by RID, index and date, and passed on to issuer
     * certificate recovery.
     */
    private final CapkStore capks;

    public MastercardKernel(MastercardConfig config, CapkStore capks) {
        this.config = config;
        this.capks = capks;
    }

    @Override
    public KernelId id() {
        return KernelId.MASTERCARD;
    }

    @Override
    public KernelOutcome process(CardTransport transport, KernelActivation activation) throws CardTransportException {
        // Checked before any command is sent, so a disallowed contactless transaction never
        // creates a Session or talks to the card.
        if (!activation.indicators().contactlessAllowed()) {
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.LIMIT_EXCEEDED);
        }
        // A TlvParseException from any parse in run becomes CARD_MALFORMED. A
        // CardTransportException propagates to the caller, but the finally block still wipes the
        // session.
        Session s = new Session(activation);
        try {
            return s.run(transport);
        } catch (TlvParseException e) {
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
        } finally {
            s.wipe();
        }
    }

    /** State of one contactless transaction; wiped when {@link #process} returns. */
    private final class Session {
        private final KernelActivation activation;
        /** Terminal data objects used to build DOL data. */
        private final Map<Integer, byte[]> terminal;
        /** Card objects collected from the GPO response, the records and the GENERATE AC response. */
        private final Map<Integer, Tlv> card = new LinkedHashMap<>();

        /**
         * The same array is stored under tag '95', so bits set later appear in any DOL data built
         * afterwards. For example, the CDOL1 data for GENERATE AC carries the restriction, CVM and
         * CDA bits set before it.
         */
        private final byte[] tvr = new byte[5];
        /**
         * Shared with the terminal map under tag '9B' in the same way as the TVR.
         */
        private final byte[] tsi = new byte[2];

        /**
         * Kept after GPO because the CDA transaction data hash covers it.
         */
        private byte[] pdolData;
        /**
         * Overwritten by each GENERATE AC build; the value hashed in CDA is the one sent with the
         * ARQC request.
         */
        private byte[] cdolData;

        /**
         * Parallel to odaWholeRecord: index i in both lists describes the same record, and the
         * pair decides how that record is digested for static data authentication.
         */
        private final List<ResponseApdu> odaRecords = new ArrayList<>();
        private final List<Boolean> odaWholeRecord = new ArrayList<>();
        /**
         * Every response received, registered right after transceive so that each early return
         * still has it wiped.
         */
        private final List<ResponseApdu> toWipe = new ArrayList<>();
        private final List<Tlv> parsedRoots = new ArrayList<>();
        /**
         * Intermediate byte arrays that wipe clears at the end.
         */
        private final List<byte[]> buffers = new ArrayList<>();
        /**
         * Set once the Card Data Record is built; from then on wipe leaves the parsed roots and
         * card TLVs alone because the record holds them.
         */
        private boolean handedOff;

        Session(KernelActivation activation) {
            this.activation = activation;
            terminal = activation.context().terminalData(activation.aidConfig());
            terminal.put(0x95, tvr);
            terminal.put(0x9B, tsi);

            byte[] tc = config.terminalCapabilities();
            byte[] trmd = config.terminalRiskManagementData();
            // When a CVM is required, bit 0x08 is cleared in the second Terminal Capabilities byte
            // and in the first Terminal Risk Management Data byte. The arrays are changed in place
            // before they enter the map.
            if (activation.indicators().cvmRequired()) {
                tc[1] &= (byte) ~0x08;
                trmd[0] &= (byte) ~0x08;
            }
            terminal.put(0x9F33, tc);
            terminal.put(0x9F40, config.additionalTerminalCapabilities());
            terminal.put(0x9F35, new byte[] {(byte) config.terminalType()});
            terminal.put(0x9F09, config.applicationVersion());
            terminal.put(0x9F1D, trmd);
            // Starts empty; the CVM step later replaces it with CVM results or another empty
            // value.
            terminal.put(0x9F34, new byte[] {});
            // One byte: 1 when the configuration enables on-device CVM, otherwise 0.
            terminal.put(0x9F7E, new byte[] {(byte) (config.onDeviceCvm() ? 1 : 0)});
            terminal.put(0x9F53, new byte[] {});

            byte[] ifdSerial = config.ifdSerialNumber();
            // Only added when configured, so without it no '9F1E' value is in the terminal map.
            if (ifdSerial != null) {
                terminal.put(0x9F1E, ifdSerial);
            }

            // TVR byte 4 b8: transaction exceeds floor limit
            if (activation.indicators().floorLimitExceeded()) {
                tvr[3] |= (byte) 0x80;
            }
            // TSI byte 1 b4: terminal risk management performed
            tsi[0] |= 0x08;
        }

        /**
         * Drives the steps in a fixed order and returns at the first failing check. TVR, TSI and
         * '9F34' must be final before the CDOL1 data is built, because that data is a snapshot of
         * the terminal map.
         */
        KernelOutcome run(CardTransport transport) throws CardTransportException {
            // --- GPO: PDOL ('9F38') from the selection FCI ---
            pdolData = buildDolData(TlvSearch.first(activation.fci(), 0x9F38).orElse(null));
            CommandApdu gpo = Apdus.getProcessingOptions(pdolData);
            ResponseApdu gpoResponse;
            // The command is wiped even when transceive throws.
            try {
                gpoResponse = transport.transceive(gpo);
            } finally {
                gpo.wipe();
            }
            toWipe.add(gpoResponse);

            // A 6985 answer sends the reader on to the next candidate application rather than
            // ending the transaction.
            if (gpoResponse.sw() == SW_CONDITIONS_NOT_SATISFIED) {
                return KernelOutcome.of(KernelOutcome.Type.SELECT_NEXT, KernelOutcome.Reason.CARD_DECLINED);
            }
            if (gpoResponse.sw() == SW_TRY_ANOTHER_INTERFACE) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.TRY_ANOTHER_INTERFACE, "MC:GPO_SW=6986");
            }
            // Any other status, for example 6A81, ends with CARD_DECLINED and the diagnostic
            // "MC:GPO_SW=6A81".
            if (gpoResponse.sw() != SW_OK) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.CARD_DECLINED, String.format(Locale.US, "MC:GPO_SW=%04X", gpoResponse.sw()));
            }

            // --- parse the GPO response: format 1 ('80' = AIP 2 bytes + AFL) or format 2 ('77') ---
            List<Tlv> gpoTlv = gpoResponse.parseTlv();
            // Roots are recorded before the checks so that any early return still wipes them.
            parsedRoots.addAll(gpoTlv);
            // Exactly one top-level object is allowed in the GPO response.
            if (gpoTlv.size() != 1) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
            }
            if (gpoTlv.get(0).tag() == 0x80) {
                byte[] v = gpoTlv.get(0).value();
                buffers.add(v);
                // Format 1 is a 2-byte AIP followed by 4-byte AFL entries. A 10-byte value yields
                // the AIP plus two entries; a 9-byte value fails because 7 % 4 is not 0.
                if (v.length < 2 || (v.length - 2) % 4 != 0) {
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
                }
                card.put(0x82, Tlv.primitive(0x82, Arrays.copyOfRange(v, 0, 2)));
                if (v.length > 2) {
                    card.put(0x94, Tlv.primitive(0x94, Arrays.copyOfRange(v, 2, v.length)));
                }
                // The AIP and AFL were copied into the card map, so the original template is wiped
                // right away.
                gpoTlv.get(0).wipe();
            } else if (gpoTlv.get(0).tag() == 0x77) {
                // Format 2 objects are flattened into the card map, where the first occurrence of
                // a tag wins.
                collect(gpoTlv.get(0).children());
            } else {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
            }

            Tlv aipTlv = card.get(0x82);
            // Format 2 may omit the AIP or give it a wrong length; both cases count as malformed.
            if (aipTlv == null || aipTlv.length() != 2) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
            }
            byte[] aip = aipTlv.value();
            buffers.add(aip);
            // Bit 0x80 of the second AIP byte must be set, otherwise the card is reported as
            // UNSUPPORTED_CARD.
            if ((aip[1] & 0x80) == 0) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.UNSUPPORTED_CARD);
            }

            // --- read records ---
            Tlv aflTlv = card.get(0x94);
            // Without an AFL no records are read, so the mandatory-object check can pass only if
            // format 2 carried those objects.
            if (aflTlv != null) {
                for (Afl.Entry entry : Afl.parse(aflTlv.value())) {
                    // Records are read from first to last inclusive for each AFL entry, in AFL
                    // order. This order is also the order they are hashed for ODA.
                    for (int rec = entry.first(); rec <= entry.last(); rec++) {
                        ResponseApdu r = transport.transceive(Apdus.readRecord(rec, entry.sfi()));
                        toWipe.add(r);
                        // Any status other than 9000 on a record read ends the transaction as
                        // malformed.
                        if (r.sw() != SW_OK) {
                            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                                    KernelOutcome.Reason.CARD_MALFORMED);
                        }
                        List<Tlv> recTlv = r.parseTlv();
                        parsedRoots.addAll(recTlv);
                        // Each record must be a single '70' template.
                        if (recTlv.size() != 1 || recTlv.get(0).tag() != 0x70) {
                            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                                    KernelOutcome.Reason.CARD_MALFORMED);
                        }
                        collect(recTlv.get(0).children());
                        // The whole response is kept for static data hashing, and it is wiped only
                        // at session end through toWipe.
                        if (entry.isOda(rec)) {
                            odaRecords.add(r);
                            // SFI 1-10 contributes the template value; SFI 11 and above the whole record
                            odaWholeRecord.add(entry.sfi() > 10);
                        }
                    }
                }
            }

            // --- mandatory objects: Track 2, PAN, CDOL1, expiration date ---
            int[] mandatoryTags = {0x57, 0x5A, 0x8C, 0x5F24};
            // Any missing mandatory tag ends the transaction as malformed.
            for (int tag : mandatoryTags) {
                if (!card.containsKey(tag)) {
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
                }
            }
            // The allowed lengths are Track 2 up to 19 bytes, PAN 6 to 10 bytes, a non-empty CDOL1
            // and an expiration date of exactly 3 bytes.
            if (card.get(0x57).length() > 19
                    || card.get(0x5A).length() > 10
                    || card.get(0x5A).length() < 6
                    || card.get(0x8C).length() == 0
                    || card.get(0x5F24).length() != 3) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
            }

            // Only sets TVR byte 2 bits and never ends the transaction itself. Its bits take
            // effect through the denial check and the CDOL1 data.
            processingRestrictions();

            // --- CVM processing ---
            KernelOutcome.Cvm cvm;
            // Bits 0x10 and 0x02 of the first AIP byte select between the CVM-list path and the
            // on-device path.
            boolean cvSupported = (aip[0] & 0x10) != 0;
            boolean odCvmSupported = (aip[0] & 0x02) != 0;
            // When no CVM is required the card's CVM capabilities are not looked at, and '9F34'
            // stays empty.
            if (!activation.indicators().cvmRequired()) {
                cvm = KernelOutcome.Cvm.NO_CVM;
                terminal.put(0x9F34, new byte[] {});
            } else if (odCvmSupported && config.onDeviceCvm()) {
                cvm = KernelOutcome.Cvm.CONSUMER_DEVICE_CVM;
                terminal.put(0x9F34, new byte[] {});
                tsi[0] |= (byte) 0x40;      // cardholder verification performed
            } else if (cvSupported) {
                // With no CVM list, TVR byte 1 bit 0x20 and byte 3 bit 0x80 are set before the
                // transaction ends.
                if (!card.containsKey(0x8E)) {
                    tvr[0] |= 0x20;
                    tvr[2] |= (byte) 0x80;
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CVM_FAILED,
                            "MC:CVM_LIST_MISSING");
                }
                // This copy of the list is wiped even if CvmList.process throws.
                byte[] list = card.get(0x8E).value();
                CvmList.Result res;
                try {
                    // The transaction currency comes from terminal '5F2A' and the application
                    // currency from card '9F42'. Either is -1 when absent or not 2 bytes long.
                    res = CvmList.process(list,
                            new CvmList.Capabilities(config.onlinePin(), config.signature(), false),
                            new CvmList.Context(activation.context().amountMinor(), currencyOf(0x5F2A),
                                    applicationCurrency(), false, false, false));
                } finally {
                    Bytes.wipe(list);
                }
                tsi[0] |= (byte) 0x40;
                // Only two results continue to GENERATE AC: online PIN, and a requested offline
                // PIN when online PIN is configured. Every other selection ends the kernel here.
                if (res.selected == CvmList.Selected.ONLINE_PIN) {
                    tvr[2] |= (byte) res.tvrByte3Bits;
                    terminal.put(0x9F34, res.cvmResults);
                    cvm = KernelOutcome.Cvm.ONLINE_PIN;
                } else if (res.offlinePinRequested && config.onlinePin()) {
                    // offline PIN requested: fall back to online PIN entry
                    tvr[2] |= (byte) (res.tvrByte3Bits & 0x40 | 0x04);
                    terminal.put(0x9F34, new byte[] {});
                    cvm = KernelOutcome.Cvm.ONLINE_PIN;
                } else {
                    // The failure path still records the TVR bits and CVM results.
                    // SIGNATURE_NOT_SUPPORTED gets its own outcome, and every other selection is
                    // reported with the '9F34' hex.
                    tvr[2] |= (byte) res.tvrByte3Bits;
                    terminal.put(0x9F34, res.cvmResults);
                    if (res.selected == CvmList.Selected.SIGNATURE_NOT_SUPPORTED) {
                        return KernelOutcome.signatureNotSupported();
                    }
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CVM_FAILED,
                            "MC:CVM_FAIL_9F34=" + Hex.encode(res.cvmResults));
                }
            } else {
                // cardholder verification required but not supported by the card
                tvr[2] |= (byte) 0x80;
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CVM_FAILED,
                        "MC:CVM_NOT_SUPPORTED_AIP=" + Hex.encode(aip));
            }

            // --- CDA only when configured and advertised in the AIP ---
            boolean cdaRequested = config.cda() && (aip[0] & 0x01) != 0;
            if (!cdaRequested) {
                // This bit is set before the denial check, so an action code with TVR byte 1 bit
                // 0x80 declines every transaction without CDA.
                tvr[0] |= (byte) 0x80;
            }

            // --- TVR against IAC-Denial ('9F0E') and TAC-Denial ---
            byte[] iacDenial = valueOr(0x9F0E, new byte[5]);
            byte[] tacDenial = config.tacDenial();
            // A decline occurs when any TVR byte shares a bit with the OR of the two codes. For
            // example, TVR byte 1 0x80 with TAC-Denial byte 1 0x80 requests an AAC.
            for (int i = 0; i < 5; i++) {
                if ((tvr[i] & (iacDenial[i] | tacDenial[i])) != 0) {
                    return generateAcAndDecline(transport, iacDenial);
                }
            }

            // --- GENERATE AC requesting an ARQC ---
            dropCryptogramObjects();
            cdolData = buildDolData(card.get(0x8C));
            // P1 is 0x80, or 0x90 when CDA is requested.
            int genAcP1 = P1_ARQC | (cdaRequested ? P1_CDA : 0);

            // TVR as sent in the CDOL1 data, kept for the decline diagnostic
            byte[] preGenAcTvr = tvr.clone();
            buffers.add(preGenAcTvr);

            CommandApdu genAc = Apdus.generateAc(genAcP1, cdolData);
            ResponseApdu acResponse;
            try {
                acResponse = transport.transceive(genAc);
            } finally {
                genAc.wipe();
            }
            toWipe.add(acResponse);
            // Any status other than 9000 on GENERATE AC ends with CARD_DECLINED and the status
            // word in the diagnostic.
            if (acResponse.sw() != SW_OK) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.CARD_DECLINED, String.format(Locale.US, "MC:GENAC_SW=%04X", acResponse.sw()));
            }

            List<Tlv> acTlv = acResponse.parseTlv();
            parsedRoots.addAll(acTlv);
            if (acTlv.size() != 1) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
            }
            boolean acFormat1 = acTlv.get(0).tag() == 0x80;
            // Format 1 is CID (1 byte), ATC (2), cryptogram (8) and then the optional IAD. An
            // 11-byte value has no IAD; a 43-byte value has a 32-byte IAD.
            if (acFormat1) {
                byte[] v = acTlv.get(0).value();
                buffers.add(v);
                if (v.length < 11) {
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
                }
                putCard(0x9F27, Arrays.copyOfRange(v, 0, 1));
                putCard(0x9F36, Arrays.copyOfRange(v, 1, 3));
                putCard(0x9F26, Arrays.copyOfRange(v, 3, 11));
                if (v.length > 11) {
                    putCard(0x9F10, Arrays.copyOfRange(v, 11, v.length));
                }
                acTlv.get(0).wipe();
            } else if (acTlv.get(0).tag() == 0x77) {
                // After dropCryptogramObjects, the cryptogram-related tags collected here can only
                // come from this response.
                collect(acTlv.get(0).children());
            } else {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
            }

            int[] cidAtcTags = {0x9F27, 0x9F36};
            for (int tag : cidAtcTags) {
                // CID must be 1 byte and ATC 2 bytes.
                if (!card.containsKey(tag) || card.get(tag).length() != (tag == 0x9F36 ? 2 : 1)) {
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
                }
            }
            // Only the two top CID bits are kept, so 0x80 and 0x8A both give 0x80.
            int cid = card.get(0x9F27).value()[0] & 0xC0;

            // --- verify the signed dynamic application data (CDA) ---
            if (cdaRequested && cid != 0) {
                // A format 1 response cannot carry '9F4B', so CDA fails for it. Failure sets TVR
                // byte 1 bit 0x04 and declines, with the updated TVR in the diagnostic.
                if (acFormat1 || !card.containsKey(0x9F4B) || !performCda(acResponse)) {
                    tvr[0] |= 0x04;
                    return KernelOutcome.of(KernelOutcome.Type.DECLINED, KernelOutcome.Reason.ODA_FAILED,
                            "MC:CDA_FAIL_TVR=" + Hex.encode(tvr));
                }
                // TSI bit 0x80 is set only after a successful CDA verification.
                tsi[0] |= (byte) 0x80;
            }

            // With CDA, '9F26' here is the cryptogram recovered from the signature, since
            // performCda replaced the card's value.
            if (!card.containsKey(0x9F26) || card.get(0x9F26).length() != 8) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_MALFORMED);
            }
            // TSI bit 0x20 is set once a valid 8-byte cryptogram is present.
            tsi[0] |= (byte) 0x20;

            // A masked CID of 0x40 or 0x80 goes online with the record, while 0x00 and 0xC0 are
            // declined with a diagnostic.
            if (cid != 0 && cid != 0xC0) {
                CardDataRecord record = buildRecord();
                card.clear();     // the collected card objects now belong to the record
                handedOff = true;
                return KernelOutcome.onlineRequest(cvm, record);
            }
            return KernelOutcome.of(KernelOutcome.Type.DECLINED, KernelOutcome.Reason.CARD_DECLINED,
                    buildAacDiagnostic(cid, genAcP1, preGenAcTvr, aip));
        }

        /** Diagnostic text for a card that answered with an AAC. */
        private String buildAacDiagnostic(int cid, int genAcP1, byte[] preGenAcTvr, byte[] aip) {
            // '9F34' is empty on the no-CVM, on-device and offline-PIN fallback paths, and the
            // diagnostic then shows NONE.
            byte[] cvmRes = terminal.get(0x9F34);
            String cvmHex = (cvmRes == null || cvmRes.length == 0) ? "NONE" : Hex.encode(cvmRes);
            // only the first 8 bytes of the Issuer Application Data
            String iadHex = "NONE";
            Tlv iadTlv = card.get(0x9F10);
            if (iadTlv != null && iadTlv.length() > 0) {
                byte[] iad = iadTlv.value();
                try {
                    // For a 32-byte IAD, only the first 8 bytes appear, as 16 hex characters.
                    int n = Math.min(iad.length, 8);
                    iadHex = Hex.encode(Arrays.copyOf(iad, n));
                } finally {
                    Bytes.wipe(iad);
                }
            }
            return String.format(Locale.US, "MC:GENAC_AAC_CID=%02X_P1=%02X_TVR=%s_9F34=%s_AIP=%s_IAD=%s",
                    cid, genAcP1, Hex.encode(preGenAcTvr), cvmHex, Hex.encode(aip), iadHex);
        }

        /** GENERATE AC requesting an AAC because TVR ∧ (IAC|TAC) is non-zero. */
        private KernelOutcome generateAcAndDecline(CardTransport transport, byte[] iacDenial)
                throws CardTransportException {
            // Rebuilds the CDOL1 data from the current terminal map and requests an AAC. The
            // response status and contents are not examined; the response is only registered for
            // wiping.
            cdolData = buildDolData(card.get(0x8C));
            CommandApdu genAc = Apdus.generateAc(P1_AAC, cdolData);
            try {
                toWipe.add(transport.transceive(genAc));
            } finally {
                genAc.wipe();
            }
            // The diagnostic shows the IAC that was actually used, which is all zeros when the
            // card's value was absent or had the wrong length.
            return KernelOutcome.of(KernelOutcome.Type.DECLINED, KernelOutcome.Reason.CARD_DECLINED,
                    "MC:TAA_DENIAL_TVR=" + Hex.encode(tvr) + "_IAC=" + Hex.encode(iacDenial));
        }

        /** Application version, effective/expiration dates and application usage control checks. */
        private void processingRestrictions() {
            Tlv cardVersion = card.get(0x9F08);
            // A version mismatch is flagged only when the card supplies '9F08'.
            if (cardVersion != null && !cardVersion.valueEquals(config.applicationVersion())) {
                tvr[1] |= (byte) 0x80;
            }
            LocalDate date = activation.context().date();
            Tlv expiry = card.get(0x5F24);
            // An expiration date that cannot be parsed sets the same TVR bit as an expired one.
            if (expiry != null && expiry.length() == 3) {
                LocalDate exp = yymmdd(expiry.value());
                if (exp == null || date.isAfter(exp)) {
                    tvr[1] |= 0x40;
                }
            }
            Tlv effective = card.get(0x5F25);
            if (effective != null && effective.length() == 3) {
                LocalDate eff = yymmdd(effective.value());
                // The effective-date bit is set when today is before the effective date, or when
                // the date cannot be parsed.
                if (eff == null || date.isBefore(eff)) {
                    tvr[1] |= 0x20;
                }
            }
            Tlv auc = card.get(0x9F07);
            // Usage control is checked only for a 2-byte AUC.
            if (auc != null && auc.length() == 2) {
                byte[] aucValue = auc.value();
                try {
                    // Bit 0x01 of the first AUC byte must always be set.
                    boolean allowed = (aucValue[0] & 0x01) != 0;
                    // When the card gives no issuer country code, the domestic and international
                    // test is skipped and only bit 0x01 decides.
                    int issuer = issuerCountry();
                    if (issuer >= 0) {
                        // currencyOf decodes any two-byte BCD terminal value; here it reads the
                        // terminal country code.
                        boolean domestic = currencyOf(0x9F1A) == issuer;
                        // goods or services, in the domestic or international scope that applies
                        allowed &= domestic ? (aucValue[0] & 0x28) != 0 : (aucValue[0] & 0x14) != 0;
                    }
                    if (!allowed) {
                        tvr[1] |= 0x10;
                    }
                } finally {
                    Bytes.wipe(aucValue);
                }
            }
        }

        /** Parses and wipes a BCD {@code YYMMDD} date; the last day of the month when DD is 00, null if invalid. */
        private LocalDate yymmdd(byte[] v) {
            // bcd throws IllegalArgumentException for a nibble above 9, which is caught below and
            // turned into null.
            try {
                int yy = bcd(v[0]);
                int mm = bcd(v[1]);
                int dd = bcd(v[2]);
                if (mm < 1 || mm > 12) {
                    return null;
                }
                // Two-digit years below 50 map to the 2000s, and 50 and above to the 1900s.
                int year = (yy < 50 ? 2000 : 1900) + yy;
                LocalDate first = LocalDate.of(year, mm, 1);
                // A day of 00 means the last day of the month, and a day past the month's end is
                // clamped. For example, day 31 in a 30-day month becomes 30.
                return dd == 0 ? first.plusMonths(1).minusDays(1) : LocalDate.of(year, mm, Math.min(dd, first.lengthOfMonth()));
            } catch (IllegalArgumentException | DateTimeException e) {
                return null;
            } finally {
                // Wipes its argument, so callers pass the copy returned by value().
                Bytes.wipe(v);
            }
        }

        /**
         * Converts one packed BCD byte: 0x47 gives 47, and 0x4A throws.
         */
        private int bcd(byte b) {
            int hi = (b >> 4) & 0x0F, lo = b & 0x0F;
            if (hi > 9 || lo > 9) {
                throw new IllegalArgumentException();
            }
            return hi * 10 + lo;
        }

        /** A two-byte BCD terminal value (currency or country code) as a number, or -1. */
        private int currencyOf(int tag) {
            // Each nibble is weighted as a decimal digit, so the bytes 0x09 0x78 give 978. A
            // missing value or one that is not 2 bytes long gives -1.
            byte[] v = terminal.get(tag);
            return v == null || v.length != 2 ? -1
                    : ((v[0] & 0xF0) >> 4) * 1000 + (v[0] & 0x0F) * 100 + ((v[1] & 0xF0) >> 4) * 10 + (v[1] & 0x0F);
        }

        /** The card's '9F42' Application Currency Code, or -1. */
        private int applicationCurrency() {
            Tlv t = card.get(0x9F42);
            if (t == null || t.length() != 2) {
                return -1;
            }
            byte[] v = t.value();
            // The same nibble decoding as currencyOf, applied to the card's copy, which is then
            // wiped.
            int c = ((v[0] & 0xF0) >> 4) * 1000 + (v[0] & 0x0F) * 100 + ((v[1] & 0xF0) >> 4) * 10 + (v[1] & 0x0F);
            Bytes.wipe(v);
            return c;
        }

        /** The card's '5F28' Issuer Country Code, or -1. */
        private int issuerCountry() {
            Tlv t = card.get(0x5F28);
            if (t == null || t.length() != 2) {
                return -1;
            }
            byte[] v = t.value();
            int c = ((v[0] & 0xF0) >> 4) * 1000 + (v[0] & 0x0F) * 100 + ((v[1] & 0xF0) >> 4) * 10 + (v[1] & 0x0F);
            Bytes.wipe(v);
            return c;
        }

        /** Offline data authentication over the ARQC response; true on a verified ICC signature + hash. */
        private boolean performCda(ResponseApdu acResponse) {
            // Every object of the certificate chain and the SDAD must be present. Only the two
            // certificate remainders, '92' and '9F48', may be missing.
            Tlv index = card.get(0x8F);
            Tlv issuerCert = card.get(0x90);
            Tlv issuerExp = card.get(0x9F32);
            Tlv iccCert = card.get(0x9F46);
            Tlv iccExp = card.get(0x9F47);
            Tlv sdad = card.get(0x9F4B);
            if (index == null || index.length() != 1 || issuerCert == null || issuerExp == null
                    || iccCert == null || iccExp == null || sdad == null) {
                return false;
            }
            // The PAN, the recovered data and the certificate copies are wiped in `finally`.
            byte[] pan = card.get(0x5A).value();
            byte[] recovered = null;
            // This is the terminal map's own array, so it is wiped with the terminal values at
            // session end rather than here.
            byte[] un = terminal.get(0x9F37);
            // The issuer certificate, its remainder, its exponent, and the ICC certificate/remainder/exponent.
            byte[][] copies = new byte[6][];
            try {
                LocalDate today = activation.context().date();
                // The RID is the first 5 bytes of the configured AID; a shorter AID is padded with
                // zero bytes by Arrays.copyOf.
                byte[] rid = Arrays.copyOf(activation.aidConfig().aid(), 5);
                // No matching key, or one unusable on today's date, raises OdaException and makes
                // the method return false.
                Capk capk = capks.find(rid, index.value()[0] & 0xFF, today)
                        .orElseThrow(() -> new OdaException(OdaException.Code.NO_CAPK));
                capk.verifyUsable(today);
                copies[0] = issuerCert.value();
                copies[1] = valueOrNull(0x92);
                copies[2] = issuerExp.value();
                // The chain runs from the CA key to the issuer key, then to the ICC key (checked
                // over the static data), and finally to the SDAD verified with the unpredictable
                // number.
                RsaPublicKey issuerKey = IssuerCertificate.recover(capk, copies[0], copies[1], copies[2], pan, today, capks);
                copies[3] = iccCert.value();
                copies[4] = valueOrNull(0x9F48);
                copies[5] = iccExp.value();
                RsaPublicKey iccKey = IccCertificate.recover(issuerKey, copies[3], copies[4], copies[5],
                        staticData(), pan, today);
                byte[] sdadBytes = sdad.value();
                try {
                    recovered = DynamicSignature.verify(iccKey, sdadBytes, un);
                } finally {
                    Bytes.wipe(sdadBytes);
                }
                if (recovered.length < 1) {
                    return false;
                }
                int headerLength = recovered[0] & 0xFF;
                // length byte + ICC dynamic number + CID + 8-byte cryptogram + 20-byte transaction data hash
                if (headerLength < 1 || recovered.length < 1 + headerLength + 1 + 8 + 20) {
                    return false;
                }
                int pos = 1 + headerLength;
                // The CID signed by the card must equal the CID in the response.
                if ((recovered[pos] & 0xFF) != (card.get(0x9F27).value()[0] & 0xFF)) {
                    return false;
                }
                byte[] hash = transactionDataHash(acResponse);
                byte[] cardHash = Arrays.copyOfRange(recovered, pos + 9, pos + 9 + 20);
                // A constant-time comparison is used for the hash check.
                boolean ok = Bytes.constantTimeEquals(hash, cardHash);
                Bytes.wipe(hash);
                Bytes.wipe(cardHash);
                if (!ok) {
                    return false;
                }
                // The signed cryptogram replaces the one in the response, and the ICC dynamic
                // number is stored as '9F4C'.
                putCard(0x9F26, Arrays.copyOfRange(recovered, pos + 1, pos + 9));
                putCard(0x9F4C, Arrays.copyOfRange(recovered, 1, 1 + headerLength));
                return true;
            } catch (OdaException | TlvParseException e) {
                return false;
            } finally {
                Bytes.wipe(recovered);
                Bytes.wipe(pan);
                for (byte[] c : copies) {
                    Bytes.wipe(c);
                }
            }
        }

        /** Static data to be authenticated: the ODA records, plus the AIP when the tag list ('9F4A') asks for it. */
        private StaticDataSource staticData() {
            // Records are digested in AFL order. Those from SFI 1 to 10 contribute only the value
            // of their '70' template, and the others their whole data.
            return md -> {
                for (int i = 0; i < odaRecords.size(); i++) {
                    if (odaWholeRecord.get(i)) {
                        odaRecords.get(i).digestData(md);
                    } else {
                        odaRecords.get(i).digestTemplateValue(md, 0x70);
                    }
                }
                Tlv tagList = card.get(0x9F4A);
                if (tagList != null) {
                    byte[] list = tagList.value();
                    // The tag list may only name the AIP: a single byte 0x82 is accepted, and any
                    // other list raises MISSING_DATA.
                    if (list.length != 1 || (list[0] & 0xFF) != 0x82) {
                        throw new OdaException(OdaException.Code.MISSING_DATA);
                    }
                    byte[] aip = card.get(0x82).value();
                    md.update(aip);
                    Bytes.wipe(aip);
                }
            };
        }

        /** SHA-1 over the PDOL data, the CDOL1 data and the response template without tag '9F4B'. */
        private byte[] transactionDataHash(ResponseApdu acResponse) {
            MessageDigest sha1;
            try {
                // A missing SHA-1 provider is turned into an unchecked exception instead of a CDA
                // failure.
                sha1 = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA-1 unavailable", e);
            }
            // The order is fixed as PDOL data, CDOL1 data, then the children of the '77' template
            // except '9F4B'. The card's hash must have been computed over the same sequence.
            sha1.update(pdolData);
            sha1.update(cdolData);
            acResponse.digestChildrenExcept(sha1, 0x77, 0x9F4B);
            return sha1.digest();
        }

        private byte[] buildDolData(Tlv dolTlv) {
            // An absent DOL yields an empty array, which is also what GPO sends.
            if (dolTlv == null) {
                return new byte[0];
            }
            byte[] dol = dolTlv.value();
            try {
                // Dol.build resolves each DOL entry from the terminal map, and the DOL copy is
                // wiped afterwards.
                return Dol.build(Dol.parse(dol), terminal);
            } finally {
                Bytes.wipe(dol);
            }
        }

        /**
         * Constructed templates are flattened recursively and are not stored themselves. The first
         * primitive with a given tag is kept, and later duplicates are wiped.
         */
        private void collect(List<Tlv> items) {
            for (Tlv t : items) {
                if (t.isConstructed()) {
                    collect(t.children());
                } else if (!card.containsKey(t.tag())) {
                    card.put(t.tag(), t);
                } else {
                    t.wipe();     // duplicate keeps the earlier value
                }
            }
        }

        private void dropCryptogramObjects() {
            int[] cryptogramTags = {0x9F27, 0x9F36, 0x9F26, 0x9F10, 0x9F4B};
            for (int tag : cryptogramTags) {
                Tlv stale = card.remove(tag);
                if (stale != null) {
                    stale.wipe();
                }
            }
        }

        /**
         * Replaces any entry for the tag and wipes the old TLV, then wipes the value array passed
         * in.
         */
        private void putCard(int tag, byte[] value) {
            Tlv old = card.put(tag, Tlv.primitive(tag, value));
            if (old != null) {
                old.wipe();
            }
            Bytes.wipe(value);
        }

        private byte[] valueOrNull(int tag) {
            Tlv t = card.get(tag);
            return t == null ? null : t.value();
        }

        /**
         * Returns the fallback when the tag is absent or has a different length; for example, a
         * 4-byte IAC-Denial is ignored in favour of zeros.
         */
        private byte[] valueOr(int tag, byte[] fallback) {
            Tlv t = card.get(tag);
            return t != null && t.length() == fallback.length ? t.value() : fallback;
        }

        /** Assembles the Card Data Record: the card objects, DOL-requested terminal data and the DF name. */
        private CardDataRecord buildRecord() {
            // Terminal tags are removed from the card objects so the record carries the terminal's
            // values for them, not any card-supplied copy with the same tag.
            int[] terminalTags = {0x9F37, 0x9F02, 0x9F03, 0x5F2A, 0x9A, 0x9C, 0x9F1A, 0x95, 0x9B,
                    0x9F33, 0x9F35, 0x9F09, 0x9F1E};
            for (int tag : terminalTags) {
                Tlv fromCard = card.remove(tag);
                if (fromCard != null) {
                    fromCard.wipe();
                }
            }
            // These are dropped from the card objects; '84' is added again at the end from the
            // selected DF name.
            int[] staleTags = {0x9F66, 0x84, 0x4F};
            for (int tag : staleTags) {
                Tlv fromCard = card.remove(tag);
                if (fromCard != null) {
                    fromCard.wipe();
                }
            }
            // The optional terminal objects are output only when a DOL requested them;
            // requestedLengths is parallel to optionalDolTags.
            int[] optionalDolTags = {0x9F34, 0x9F21, 0x9F41, 0x9F40, 0x9F1D, 0x9F7E, 0x9F53};
            int[] requestedLengths = new int[optionalDolTags.length];
            for (int tag : optionalDolTags) {
                Tlv fromCard = card.remove(tag);
                if (fromCard != null) {
                    fromCard.wipe();
                }
            }
            // PDOL is scanned before CDOL1, so when both list a tag the CDOL1 length wins.
            scanDolLengths(TlvSearch.first(activation.fci(), 0x9F38).orElse(null),
                    optionalDolTags, requestedLengths);
            scanDolLengths(card.get(0x8C), optionalDolTags, requestedLengths);
            // Card objects come first, in insertion order, followed by the terminal objects that
            // are present.
            List<Tlv> out = new ArrayList<>(card.values());
            for (int tag : terminalTags) {
                byte[] v = terminal.get(tag);
                if (v != null) {
                    out.add(Tlv.primitive(tag, v));
                }
            }
            // optional terminal objects go out at the length the PDOL or CDOL1 requested
            for (int i = 0; i < optionalDolTags.length; i++) {
                int reqLen = requestedLengths[i];
                // A length of zero means neither DOL asked for the tag.
                if (reqLen <= 0) {
                    continue;
                }
                int tag = optionalDolTags[i];
                byte[] v = terminal.get(tag);
                if (v != null) {
                    if (reqLen == v.length) {
                        out.add(Tlv.primitive(tag, v));
                    } else {
                        // The fitted copy is wiped once the TLV has been built from it.
                        byte[] fitted = fitDolValue(tag, v, reqLen);
                        out.add(Tlv.primitive(tag, fitted));
                        Bytes.wipe(fitted);
                    }
                }
            }
            // '84' Dedicated File Name of the selected application, as the last element
            byte[] name = activation.selectedDfName();
            try {
                out.add(Tlv.primitive(0x84, name));
            } finally {
                Bytes.wipe(name);
            }
            return new CardDataRecord(out, activation.fci());
        }

        /** Records into {@code lengths} the DOL-requested length of each of {@code tags}. */
        private void scanDolLengths(Tlv dolTlv, int[] tags, int[] lengths) {
            // A missing or empty DOL leaves the lengths unchanged.
            if (dolTlv == null || dolTlv.length() == 0) {
                return;
            }
            byte[] dolBytes = dolTlv.value();
            try {
                for (DolEntry entry : Dol.parse(dolBytes)) {
                    for (int i = 0; i < tags.length; i++) {
                        // A later entry for the same tag overrides an earlier one, and zero-length
                        // entries are skipped.
                        if (entry.tag() == tags[i] && entry.length() > 0) {
                            lengths[i] = entry.length();
                        }
                    }
                }
            } finally {
                Bytes.wipe(dolBytes);
            }
        }

        /** Fits a terminal value to the DOL-requested length: numeric values are right-aligned (truncated on
         *  the left), others left-aligned; compressed numeric values are padded with 0xFF. */
        private byte[] fitDolValue(int tag, byte[] v, int length) {
            // For a numeric tag, a 6-byte value requested at 4 bytes keeps its last 4 bytes, and a
            // 2-byte value requested at 4 bytes becomes two zero bytes followed by the value. A
            // non-numeric value is truncated or zero-filled on the right.
            byte[] out = new byte[length];
            boolean numeric = Tags.isNumericFormat(tag);
            if (v.length >= length) {
                System.arraycopy(v, numeric ? v.length - length : 0, out, 0, length);
            } else {
                System.arraycopy(v, 0, out, numeric ? length - v.length : 0, v.length);
                // Bytes from index v.length to the end are set to 0xFF, so for a left-aligned copy
                // the padding follows the value.
                if (Tags.isCompressedNumericFormat(tag)) {
                    Arrays.fill(out, v.length, length, (byte) 0xFF);
                }
            }
            return out;
        }

        void wipe() {
            // Responses are always wiped. Parsed roots and card TLVs are wiped only when they were
            // not handed to the record.
            for (ResponseApdu r : toWipe) {
                r.wipe();
            }
            if (!handedOff) {
                for (Tlv root : parsedRoots) {
                    root.wipe();
                }
                for (Tlv t : card.values()) {
                    t.wipe();
                }
            }
            parsedRoots.clear();
            card.clear();
            for (byte[] b : buffers) {
                Bytes.wipe(b);
            }
            // This wipes every terminal value, including the shared TVR and TSI arrays and the
            // configuration arrays placed in the map.
            for (byte[] v : terminal.values()) {
                Bytes.wipe(v);
            }
            Bytes.wipe(pdolData);
            Bytes.wipe(cdolData);
        }
    }
}
