/*
 * Runs one contactless card transaction for AIDs under a fixed RID. `process` first checks the
 * selection data, then hands off to a per-transaction Session. The Session sends GET PROCESSING
 * OPTIONS, reads the records the AFL names, picks a cardholder verification method and sends the
 * first GENERATE AC. When the AIP and card data allow, it checks the combined dynamic signature
 * before returning an online request. The Session keeps card tags in a map keyed by tag, and
 * places its TVR and TSI arrays by reference into the terminal data map, so bits set later appear
 * in DOL data and in the final record. Responses, parsed trees and value copies are tracked in
 * lists so the `wipe` call in `process` can zero them on every exit path.
 */
package ng.com.gwabs.softpos.kernel.afrigo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
import ng.com.gwabs.softpos.kernel.tlv.Tlv;
import ng.com.gwabs.softpos.kernel.tlv.TlvParseException;
import ng.com.gwabs.softpos.kernel.tlv.TlvSearch;
import ng.com.gwabs.softpos.kernel.transport.CardTransport;
import ng.com.gwabs.softpos.kernel.transport.CardTransportException;
import ng.com.gwabs.softpos.kernel.util.Bytes;
import ng.com.gwabs.softpos.kernel.util.Hex;

/**
 * Contactless kernel for Afrigo cards: accepts AIDs under the Afrigo RID, runs GET PROCESSING
 * OPTIONS (retrying other TTQ values when the card answers {@code 6985}), reads the AFL records,
 * selects the CVM and sends the first {@code GENERATE AC}, verifying CDA when requested.
 */
public final class AfrigoKernel implements ContactlessKernel {

    /**
     * These go into the terminal map as 9F33 and 9F40 through `clone()`, because `Session.wipe`
     * zeroes every terminal map value and would otherwise zero these shared constants.
     */
    private static final byte[] TERMINAL_CAPABILITIES = Hex.decode("0048C8");
    private static final byte[] ADDITIONAL_TERMINAL_CAPABILITIES = Hex.decode("6000F0F000");
    /** Application Version Number (terminal). */
    private static final byte[] APPLICATION_VERSION_TERMINAL = Hex.decode("0002");

    /** GENERATE AC reference control: ARQC. */
    private static final int P1_ARQC = 0x80;

    /** GENERATE AC reference control: CDA signature requested. */
    private static final int P1_CDA = 0x10;

    /**
     * In `run`, 6985 triggers the TTQ retry and then SELECT_NEXT, 6986 ends with
     * TRY_ANOTHER_INTERFACE, and any other non-9000 word after GPO ends the application as a
     * decline.
     */
    private static final int SW_CONDITIONS_NOT_SATISFIED = 0x6985;
    private static final int SW_OK = 0x9000;
    private static final int SW_TRY_ANOTHER_INTERFACE = 0x6986;

    /**
     * Searched by `findCapk` with the first five bytes of the configured AID and the card's key
     * index; the constructor rejects null.
     */
    private final CapkStore capks;

    /**
     * Uses the store built from AfrigoReferenceCapks.
     */
    public AfrigoKernel() {
        this(AfrigoReferenceCapks.asStore());
    }

    /**
     * @param capks CA public keys consulted for CDA.
     */
    public AfrigoKernel(CapkStore capks) {
        this.capks = Objects.requireNonNull(capks, "capks");
    }

    @Override
    public KernelId id() {
        return KernelId.AFRIGO;
    }

    @Override
    public KernelOutcome process(CardTransport transport, KernelActivation activation)
            throws CardTransportException {
        // The checks run in a set order. A kernel id or AID mismatch yields SELECT_NEXT, so
        // another application can be tried. Problems in the card's own selection data end the
        // application instead.
        byte[] configured = activation.aidConfig().aid();
        if (activation.aidConfig().kernelId() != id() || !isAfrigoAid(configured)) {
            return KernelOutcome.of(KernelOutcome.Type.SELECT_NEXT, KernelOutcome.Reason.UNSUPPORTED_CARD);
        }
        // Confirm the selected DF name matches the configured AID rule.
        Tlv selected = TlvSearch.first(activation.fci(), 0x84).orElse(null);
        if (selected == null) {
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                    KernelOutcome.Reason.CARD_MALFORMED, "AFRIGO:MISSING_DF_NAME");
        }
        // The DF name copy is wiped in `finally`, even if the comparison throws. With partial
        // selection, a DF name that extends the configured AID by extra bytes matches. Otherwise
        // both the length and every byte must be equal.
        byte[] dfVal = selected.value();
        boolean dfMatches;
        try {
            dfMatches = activation.aidConfig().partialSelection()
                    ? startsWith(dfVal, configured) : java.util.Arrays.equals(dfVal, configured);
        } finally {
            Bytes.wipe(dfVal);
        }
        if (!dfMatches) {
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                    KernelOutcome.Reason.CARD_MALFORMED, "AFRIGO:DF_MISMATCH");
        }
        // Checked before any command is sent, so a disallowed contactless amount ends with
        // LIMIT_EXCEEDED and the card sees nothing beyond the selection.
        if (!activation.indicators().contactlessAllowed()) {
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                    KernelOutcome.Reason.LIMIT_EXCEEDED);
        }

        // A TlvParseException from any response parse in `run` becomes CARD_MALFORMED. A
        // CardTransportException propagates to the caller. The `finally` block wipes the session
        // in both cases.
        Session session = new Session(activation, capks);
        try {
            return session.run(transport);
        } catch (TlvParseException e) {
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                    KernelOutcome.Reason.CARD_MALFORMED, "AFRIGO:TLV_PARSE");
        } finally {
            session.wipe();
        }
    }

    /** Afrigo recognition: an AID of at least five bytes under the Afrigo RID. */
    private static boolean isAfrigoAid(byte[] aid) {
        // The five-byte minimum matters later: `findCapk` takes `Arrays.copyOf(aid, 5)` as the RID
        // for the CA key lookup.
        return aid != null && aid.length >= 5 && startsWith(aid, AfrigoReferenceCapks.AFRIGO_RID);
    }

    /**
     * Returns false when either array is null or the prefix is longer; an empty prefix matches any
     * non-null array.
     */
    private static boolean startsWith(byte[] full, byte[] prefix) {
        if (full == null || prefix == null || full.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (full[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /** Per-transaction state, wiped when processing ends. */
    private static final class Session {
        private final KernelActivation activation;
        private final CapkStore capks;
        /**
         * Terminal data for this AID configuration from the activation context. The Session writes
         * its own tags into it, DOL building reads from it, and `wipe` zeroes every value in it at
         * the end.
         */
        private final Map<Integer, byte[]> terminal;

        // Terminal Verification Results and Transaction Status Information, shared with the
        // terminal data map.
        private final byte[] tvr = new byte[5];
        /**
         * Bits set in `tvr` and `tsi` after construction still reach DOL data and the record,
         * because the map holds these same arrays.
         */
        private final byte[] tsi = new byte[2];

        /**
         * LinkedHashMap keeps card tags in the order they were first read, which is the order
         * `buildRecord` emits them.
         */
        private final Map<Integer, Tlv> card = new LinkedHashMap<Integer, Tlv>();
        private byte[] pdolData;
        private byte[] cdolData;
        /**
         * Parallel lists: entry i of `odaWholeRecord` says whether response i is hashed whole or
         * only the value of its 0x70 template.
         */
        private final List<ResponseApdu> odaRecords = new ArrayList<ResponseApdu>();
        private final List<Boolean> odaWholeRecord = new ArrayList<Boolean>();
        /**
         * Every response APDU received, wiped in `wipe`. The next two lists hold parsed top-level
         * TLVs and extracted value copies for the same purpose.
         */
        private final List<ResponseApdu> toWipe = new ArrayList<ResponseApdu>();
        private final List<Tlv> parsedRoots = new ArrayList<Tlv>();
        private final List<byte[]> buffers = new ArrayList<byte[]>();
        /**
         * Set once the record is built. `wipe` then skips the parsed roots and card TLVs, since
         * `card` has been cleared and the output owns the data.
         */
        private boolean handedOff;

        /** Candidate TTQs for the PDOL 6985 retry (the default TTQ first). */
        private static List<byte[]> ttqCandidates(KernelActivation activation) {
            boolean cvm = activation.indicators().cvmRequired();
            byte b1 = (byte) (0x80 | (cvm ? 0x40 : 0x00));
            byte[] afrigo = buildTtq(activation);
            byte[] plain = new byte[] {0x26, b1, 0x00, 0x00};
            byte b1NoCryptogram = (byte) (cvm ? 0x40 : 0x00);
            byte[] noCryptogramRequired = new byte[] {0x25, b1NoCryptogram, 0x40, 0x00};
            byte[] alternate = new byte[] {0x36, b1, 0x40, 0x00};
            return java.util.Arrays.asList(afrigo, plain, noCryptogramRequired, alternate);
        }

        /**
         * Returns a new array on each call, because the terminal map entry holding it is wiped
         * when replaced during retries and at session end.
         */
        private static byte[] buildTtq(KernelActivation activation) {
            boolean cvm = activation.indicators().cvmRequired();
            byte b1 = (byte) (0x80 | (cvm ? 0x40 : 0x00));
            // Byte 2: online cryptogram required, plus CVM required when the cardholder must
            // be verified.
            return new byte[] {0x26, b1, 0x40, 0x00};
        }

        Session(KernelActivation activation, CapkStore capks) {
            this.activation = activation;
            this.capks = capks;
            this.terminal = activation.context().terminalData(activation.aidConfig());
            // Set here, before any DOL is built, so the floor-limit bit appears in both PDOL and
            // CDOL data.
            if (activation.indicators().floorLimitExceeded()) {
                tvr[3] |= (byte) 0x80;                         // exceeds floor limit
            }
            tsi[0] |= (byte) 0x08;                              // terminal risk management performed

            // Stored by reference, not cloned, so later `tvr[...] |=` and `tsi[...] |=` writes
            // show up in terminal data.
            terminal.put(0x95, tvr);
            terminal.put(0x9B, tsi);

            terminal.put(0x9F33, TERMINAL_CAPABILITIES.clone());
            terminal.put(0x9F40, ADDITIONAL_TERMINAL_CAPABILITIES.clone());
            terminal.put(0x9F35, new byte[] {0x21});
            terminal.put(0x9F09, APPLICATION_VERSION_TERMINAL.clone());
            // Starts empty. `evaluateCvm` replaces it before CDOL1 is built, so the CVM results
            // sent in GENERATE AC are the final ones.
            terminal.put(0x9F34, new byte[0]);

            terminal.put(0x9F66, buildTtq(activation));
            // The first byte of tag C7 uses the same formula as byte 1 of `buildTtq`: 0xC0 with
            // CVM required, else 0x80.
            byte b0 = (byte) (0x80 | (activation.indicators().cvmRequired() ? 0x40 : 0x00));
            terminal.put(0xC7, new byte[] {b0, 0x00, 0x00, 0x00});
        }

        KernelOutcome run(CardTransport transport) throws CardTransportException {
            // The retry runs only when the PDOL lists 9F66, because only then does changing the
            // TTQ change the GPO data sent.
            Tlv pdolTlv = TlvSearch.first(activation.fci(), 0x9F38).orElse(null);
            boolean requestsTtq = pdolRequestsTag(pdolTlv, 0x9F66);
            // With no PDOL in the FCI, `buildDolData` returns an empty array and GPO carries no
            // PDOL values.
            pdolData = buildDolData(pdolTlv);
            ResponseApdu gpo = transceiveGpo(transport, pdolData);
            // PDOL care: a card that refuses the TTQ with "conditions of use not
            // satisfied" (6985) gets each fallback candidate via a re-SELECT.
            if (gpo.sw() == SW_CONDITIONS_NOT_SATISFIED && requestsTtq) {
                // Each retry re-selects the application by its selected DF name before the next
                // GPO. A failed re-select stops the loop and leaves the last 6985 response, which
                // then yields SELECT_NEXT.
                List<byte[]> candidates = ttqCandidates(activation);
                for (int i = 1; i < candidates.size(); i++) {
                    // A fresh copy each iteration, wiped together with the command once it has
                    // been sent.
                    byte[] df = activation.selectedDfName();
                    CommandApdu reselect = Apdus.selectByName(df);
                    ResponseApdu reselected;
                    try {
                        reselected = transport.transceive(reselect);
                    } finally {
                        Bytes.wipe(df);
                        reselect.wipe();
                    }
                    toWipe.add(reselected);
                    if (!reselected.isSuccess()) {
                        break;
                    }
                    // Map.put returns the previous TTQ array, which is wiped. The candidate array
                    // now belongs to the map and is zeroed in `wipe`.
                    Bytes.wipe(terminal.put(0x9F66, candidates.get(i)));
                    Bytes.wipe(pdolData);
                    pdolData = buildDolData(pdolTlv);
                    gpo = transceiveGpo(transport, pdolData);
                    if (gpo.sw() != SW_CONDITIONS_NOT_SATISFIED) {
                        break;
                    }
                }
            }
            // Still 6985 after all retries, or 6985 from a card whose PDOL lacks 9F66: another
            // application is tried instead of ending.
            if (gpo.sw() == SW_CONDITIONS_NOT_SATISFIED) {
                return KernelOutcome.of(KernelOutcome.Type.SELECT_NEXT, KernelOutcome.Reason.CARD_DECLINED, "AFRIGO:GPO_SW=6985");
            }
            if (gpo.sw() == SW_TRY_ANOTHER_INTERFACE) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.TRY_ANOTHER_INTERFACE);
            }
            if (gpo.sw() != SW_OK) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.CARD_DECLINED,
                        String.format(Locale.US, "AFRIGO:GPO_SW=%04X", gpo.sw()));
            }

            List<Tlv> gpoTlvs = gpo.parseTlv();
            parsedRoots.addAll(gpoTlvs);
            // Exactly one top-level object is accepted, either format 1 (tag 80) or a 77 template.
            if (gpoTlvs.size() != 1) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.CARD_MALFORMED, "AFRIGO:GPO_FMT");
            }
            Tlv gpoTlv = gpoTlvs.get(0);
            if (gpoTlv.tag() == 0x80) {
                byte[] v = gpoTlv.value();
                buffers.add(v);
                // Format 1 value is AIP (2 bytes) followed by whole 4-byte AFL entries. Example:
                // 10 bytes gives AIP from bytes 0–1 and two AFL entries from bytes 2–9; 7 bytes is
                // rejected because 5 is not a multiple of 4.
                if (v.length < 2 || (v.length - 2) % 4 != 0) {
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                            KernelOutcome.Reason.CARD_MALFORMED, "AFRIGO:GPO_FMT1_LEN");
                }
                putCard(0x82, Arrays.copyOfRange(v, 0, 2));
                if (v.length > 2) {
                    putCard(0x94, Arrays.copyOfRange(v, 2, v.length));
                }
                // Wiped after `putCard` has stored its own TLVs built from range copies.
                gpoTlv.wipe();
            } else if (gpoTlv.tag() == 0x77) {
                // A template is flattened by `collect`, so nested tags land in `card` by tag
                // number.
                collect(gpoTlv.children());
            } else {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.CARD_MALFORMED, "AFRIGO:GPO_TAG");
            }

            // Whichever format the GPO used, the AIP must end up as exactly 2 bytes, because
            // `aip[0]` is read later for CDA support.
            Tlv aipTlv = card.get(0x82);
            if (aipTlv == null || aipTlv.length() != 2) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.CARD_MALFORMED, "AFRIGO:MISSING_AIP");
            }
            byte[] aip = aipTlv.value();
            buffers.add(aip);

            // Read all records the AFL declares.
            Tlv aflTlv = card.get(0x94);
            if (aflTlv != null) {
                byte[] aflValue = aflTlv.value();
                buffers.add(aflValue);
                // Each AFL entry yields an inclusive record range in one SFI. Records are read in
                // order, and the first non-9000 status ends the application.
                for (Afl.Entry entry : Afl.parse(aflValue)) {
                    for (int rec = entry.first(); rec <= entry.last(); rec++) {
                        ResponseApdu r = transport.transceive(Apdus.readRecord(rec, entry.sfi()));
                        toWipe.add(r);
                        if (r.sw() != SW_OK) {
                            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                                    KernelOutcome.Reason.CARD_MALFORMED,
                                    String.format(Locale.US, "AFRIGO:READ_REC_SW=%04X", r.sw()));
                        }
                        List<Tlv> recTlvs = r.parseTlv();
                        parsedRoots.addAll(recTlvs);
                        // A record must parse to a single 0x70 template; anything else, including
                        // a second top-level object, is malformed.
                        if (recTlvs.size() != 1 || recTlvs.get(0).tag() != 0x70) {
                            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                                    KernelOutcome.Reason.CARD_MALFORMED, "AFRIGO:READ_REC_FMT");
                        }
                        collect(recTlvs.get(0).children());
                        // The response itself, not a copy, is kept for static data hashing. It
                        // stays readable until `wipe`, which runs after CDA has finished.
                        if (entry.isOda(rec)) {
                            odaRecords.add(r);
                            odaWholeRecord.add(entry.sfi() > 10);
                        }
                    }
                }
            }

            // Either tag 57 of 1–19 bytes or tag 5A of 6–10 bytes is enough to go on. `pan()`
            // applies its own, stricter digit checks later.
            Tlv track2 = card.get(0x57);
            Tlv pan = card.get(0x5A);
            boolean hasTrack2 = track2 != null
                    && track2.length() >= 1 && track2.length() <= 19;
            boolean hasPan = pan != null
                    && pan.length() >= 6 && pan.length() <= 10;
            if (!hasTrack2 && !hasPan) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.CARD_MALFORMED, "AFRIGO:MISSING_PAN_T2");
            }

            // CDA is requested only when the AIP supports it, the certificate tags are present
            // and a CA public key is known.
            boolean cdaRequested = (aip[0] & 0x01) != 0 && hasCdaCertTags()
                    && findCapk(activation.context().date()) != null;
            // Offline data authentication was not performed.
            if (!cdaRequested) {
                // Set before CDOL1 is built, so the card receives this TVR bit in GENERATE AC
                // data.
                tvr[0] |= (byte) 0x80;
            }

            // Signature is not supported; a failed CVM ends the application.
            KernelOutcome.Cvm cvm = evaluateCvm();
            // `evaluateCvm` runs before CDOL1 is built, so the CVM results, TVR byte 3 bits and
            // TSI bit it writes reach the card.
            if (cvm == KernelOutcome.Cvm.SIGNATURE) {
                return KernelOutcome.signatureNotSupported();
            }
            if (cvm == KernelOutcome.Cvm.NOT_APPLICABLE) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.CVM_FAILED, "AFRIGO:CVM_FAILED");
            }

            // First GENERATE AC asking for an ARQC, with CDA when requested. Skipped when the
            // card has already returned the cryptogram data.
            ResponseApdu acResponse = null;
            boolean acFormat1 = false;
            // When the GPO or the records already supplied 9F26, 9F27 and 9F36, no GENERATE AC is
            // sent and `acResponse` stays null.
            if (!hasAllCryptogramTags()) {
                // CDOL1 comes from card tag 8C. If it is absent, the data is empty and
                // `generateAc` receives null instead of an empty array.
                cdolData = buildDolData(card.get(0x8C));
                // Example: with CDA requested, p1 = 0x80 | 0x10 = 0x90; otherwise p1 = 0x80.
                int p1 = P1_ARQC | (cdaRequested ? P1_CDA : 0);
                CommandApdu genAc = Apdus.generateAc(p1, cdolData.length == 0 ? null : cdolData);
                try {
                    acResponse = transport.transceive(genAc);
                } finally {
                    genAc.wipe();
                }
                toWipe.add(acResponse);
                if (acResponse.sw() != SW_OK) {
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                            KernelOutcome.Reason.CARD_DECLINED,
                            String.format(Locale.US, "AFRIGO:GENAC_SW=%04X", acResponse.sw()));
                }
                List<Tlv> acTlvs = acResponse.parseTlv();
                parsedRoots.addAll(acTlvs);
                if (acTlvs.size() != 1) {
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                            KernelOutcome.Reason.CARD_MALFORMED, "AFRIGO:GENAC_FMT");
                }
                Tlv acTlv = acTlvs.get(0);
                // Format 1 layout, which needs at least 11 bytes. Example with an 18-byte value:
                // CID is byte 0, ATC bytes 1–2, cryptogram bytes 3–10, and issuer application data
                // bytes 11–17 (7 bytes).
                acFormat1 = acTlv.tag() == 0x80;
                if (acFormat1) {
                    byte[] v = acTlv.value();
                    buffers.add(v);
                    if (v.length < 1 + 2 + 8) {
                        return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                                KernelOutcome.Reason.CARD_MALFORMED, "AFRIGO:GENAC_FMT1_LEN");
                    }
                    putCard(0x9F27, Arrays.copyOfRange(v, 0, 1));
                    putCard(0x9F36, Arrays.copyOfRange(v, 1, 3));
                    putCard(0x9F26, Arrays.copyOfRange(v, 3, 11));
                    if (v.length > 11) {
                        putCard(0x9F10, Arrays.copyOfRange(v, 11, v.length));
                    }
                    acTlv.wipe();
                } else if (acTlv.tag() == 0x77) {
                    collect(acTlv.children());
                } else {
                    return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                            KernelOutcome.Reason.CARD_MALFORMED, "AFRIGO:GENAC_TAG");
                }
            }

            // Both response formats, and the no-GENERATE-AC path, must leave a one-byte CID and a
            // two-byte ATC in `card`.
            if (!card.containsKey(0x9F27)
                    || card.get(0x9F27).length() != 1
                    || !card.containsKey(0x9F36)
                    || card.get(0x9F36).length() != 2) {
                return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                        KernelOutcome.Reason.CARD_MALFORMED, "AFRIGO:MISSING_CID_ATC");
            }

            int cidRaw;
            byte[] cidBytes = card.get(0x9F27).value();
            try {
                // The raw byte is kept separately because `performCda` compares the whole byte,
                // not just the masked cryptogram type.
                cidRaw = cidBytes[0] & 0xFF;
            } finally {
                Bytes.wipe(cidBytes);
            }
            // Only the top two bits are kept. Example: raw 0x9F gives 0x80 and processing
            // continues; raw 0x1F gives 0x00 and the transaction declines. Masked 0x40 also
            // continues.
            int cid = cidRaw & 0xC0;

            // An AAC or the reserved cryptogram type declines.
            if (cid == 0x00 || cid == 0xC0) {
                return KernelOutcome.of(KernelOutcome.Type.DECLINED,
                        KernelOutcome.Reason.CARD_DECLINED,
                        String.format(Locale.US, "AFRIGO:GENAC_AAC_CID=%02X_TVR=%s", cid, Hex.encode(tvr)));
            }

            // When CDA was requested, it must verify before the cryptogram goes online.
            if (cdaRequested) {
                // CDA also counts as failed when the cryptogram arrived without a GENERATE AC,
                // came in format 1 (which has no signature), or lacks 9F4B. Any of these declines
                // with ODA_FAILED.
                if (acResponse == null || acFormat1 || !card.containsKey(0x9F4B)
                        || !performCda(acResponse, cidRaw)) {
                    tvr[0] |= 0x04; // CDA failed
                    return KernelOutcome.of(KernelOutcome.Type.DECLINED, KernelOutcome.Reason.ODA_FAILED,
                            "AFRIGO:CDA_FAIL_TVR=" + Hex.encode(tvr));
                }
                tsi[0] |= (byte) 0x80; // offline data authentication performed
            }

            // Hand the card data off as an online request once the cryptogram is present.
            if (card.containsKey(0x9F26)
                    && card.get(0x9F26).length() == 8) {
                tsi[0] |= (byte) 0x20; // card risk management performed
                // `buildRecord` removes and re-adds tags. Clearing `card` afterwards, together
                // with `handedOff`, stops `wipe` from zeroing TLVs the record now uses.
                CardDataRecord record = buildRecord();
                card.clear(); // the output holds independent copies
                handedOff = true;
                return KernelOutcome.onlineRequest(cvm, record);
            }
            // Reached when the cryptogram is missing or not 8 bytes long.
            return KernelOutcome.of(KernelOutcome.Type.END_APPLICATION,
                    KernelOutcome.Reason.CARD_MALFORMED, "AFRIGO:MISSING_AC");
        }

        /**
         * Chooses the CVM from the card's CVM list when a CVM is required, else from the Card
         * Transaction Qualifiers, else from the reader's CVM-required indicator; records the
         * CVM Results and the matching TSI/TVR bits.
         */
        private KernelOutcome.Cvm evaluateCvm() {
            // The branches are tried in order. The CVM list is used only when it is present and a
            // CVM is required. Otherwise the CTQ bits decide, and failing those the reader
            // indicator. Every path writes 9F34.
            boolean cvmRequired = activation.indicators().cvmRequired();
            if (card.containsKey(0x8E) && cvmRequired) {
                byte[] l = card.get(0x8E).value();
                try {
                // Transaction currency comes from terminal tag 5F2A. Application currency defaults
                // to the same value unless the card sent 9F42. `currencyInt` yields 0 for a
                // missing or wrongly sized value.
                int txnCur = currencyInt(terminal.get(0x5F2A));
                int appCur = txnCur;
                Tlv appCurTlv = card.get(0x9F42);
                if (appCurTlv != null) {
                    byte[] appCurValue = appCurTlv.value();
                    try {
                        appCur = currencyInt(appCurValue);
                    } finally {
                        Bytes.wipe(appCurValue);
                    }
                }
                CvmList.Result result = CvmList.process(l,
                        new CvmList.Capabilities(true, false, false),
                        new CvmList.Context(activation.context().amountMinor(),
                                txnCur, appCur, false, false, false));
                // Set once the list is processed, whatever the outcome, so a failed list still
                // marks cardholder verification as performed.
                tsi[0] |= (byte) 0x40; // cardholder verification performed
                // Online PIN and no CVM both take the list's own TVR byte 3 bits and CVM results
                // unchanged.
                if (result.selected == CvmList.Selected.ONLINE_PIN) {
                    tvr[2] |= (byte) result.tvrByte3Bits;
                    terminal.put(0x9F34, result.cvmResults);
                    return KernelOutcome.Cvm.ONLINE_PIN;
                }
                if (result.selected == CvmList.Selected.NO_CVM) {
                    tvr[2] |= (byte) result.tvrByte3Bits;
                    terminal.put(0x9F34, result.cvmResults);
                    return KernelOutcome.Cvm.NO_CVM;
                }
                if (result.offlinePinRequested) {
                    // Offline PIN cannot be performed here: fall back to online PIN, keeping
                    // only bit 0x40 of the list's TVR bits.
                    tvr[2] |= (byte) ((result.tvrByte3Bits & 0x40) | 0x04);
                    terminal.put(0x9F34, new byte[0]);
                    return KernelOutcome.Cvm.ONLINE_PIN;
                }
                // No rule matched by the supported methods.
                tvr[2] |= (byte) result.tvrByte3Bits;
                terminal.put(0x9F34, result.cvmResults);
                // SIGNATURE makes `run` return `signatureNotSupported`. NOT_APPLICABLE makes it
                // end with CVM_FAILED.
                return result.selected == CvmList.Selected.SIGNATURE_NOT_SUPPORTED
                        ? KernelOutcome.Cvm.SIGNATURE : KernelOutcome.Cvm.NOT_APPLICABLE;
                } finally {
                    Bytes.wipe(l);
                }
            }
            Tlv ctq = card.get(0x9F6C);
            // The CTQ is read only when it has at least 2 bytes. Byte 1's top bit is tested before
            // byte 2's, so a card setting both gets online PIN.
            if (ctq != null && ctq.length() >= 2) {
                byte[] q = ctq.value();
                try {
                    if ((q[0] & 0x80) != 0) {
                        terminal.put(0x9F34, new byte[0]);
                        tsi[0] |= (byte) 0x40;
                        return KernelOutcome.Cvm.ONLINE_PIN;
                    }
                    if ((q[1] & 0x80) != 0) {
                        terminal.put(0x9F34, new byte[0]);
                        tsi[0] |= (byte) 0x40;
                        return KernelOutcome.Cvm.CONSUMER_DEVICE_CVM;
                    }
                } finally {
                    Bytes.wipe(q);
                }
            }
            // Without a usable list or CTQ bit, a CVM-required reader gets online PIN; otherwise
            // the result is no CVM, with the TSI bit left unset.
            if (cvmRequired) {
                terminal.put(0x9F34, new byte[0]);
                tsi[0] |= (byte) 0x40;
                return KernelOutcome.Cvm.ONLINE_PIN;
            }
            terminal.put(0x9F34, new byte[0]);
            return KernelOutcome.Cvm.NO_CVM;
        }

        private boolean hasAllCryptogramTags() {
            // All three of cryptogram, CID and ATC must be present to skip GENERATE AC; lengths
            // are checked later in `run`.
            return card.containsKey(0x9F26)
                    && card.containsKey(0x9F27)
                    && card.containsKey(0x9F36);
        }

        private boolean hasCdaCertTags() {
            // Tags 92 and 9F48 are optional, because `performCda` reads them through
            // `valueOrNull`. The remaining certificate data must all be present, with a one-byte
            // key index.
            Tlv idx = card.get(0x8F);
            return idx != null && idx.length() == 1
                    && card.containsKey(0x90)
                    && card.containsKey(0x9F32)
                    && card.containsKey(0x9F46)
                    && card.containsKey(0x9F47);
        }

        /**
         * The lookup key is the first five bytes of the configured AID, the card's 8F index and
         * the transaction date. The reference store is consulted only when the configured store is
         * `CapkStore.EMPTY`. Returns null when no key is found.
         */
        private Capk findCapk(LocalDate today) {
            Tlv idxTlv = card.get(0x8F);
            if (idxTlv == null || idxTlv.length() != 1) {
                return null;
            }
            byte[] idxVal = idxTlv.value();
            int index;
            try {
                index = idxVal[0] & 0xFF;
            } finally {
                Bytes.wipe(idxVal);
            }
            return capks.find(Arrays.copyOf(activation.aidConfig().aid(), 5), index, today)
                    .orElseGet(() -> capks == CapkStore.EMPTY ? AfrigoReferenceCapks.asStore()
                            .find(Arrays.copyOf(activation.aidConfig().aid(), 5), index, today).orElse(null) : null);
        }

        private static int currencyInt(byte[] c) {
            // Big-endian two bytes. Example: {0x01, 0x23} gives 0x0123 = 291. Any other length, or
            // null, gives 0.
            return c != null && c.length == 2 ? ((c[0] & 0xFF) << 8) | (c[1] & 0xFF) : 0;
        }

        /**
         * Verifies the CDA chain: issuer and ICC public key certificates, the signed dynamic
         * application data and the transaction data hash of the GENERATE AC response. On
         * success the recovered cryptogram and ICC dynamic number replace the card's values.
         *
         * @return true only when every step and the hash compare succeed.
         */
        private boolean performCda(ResponseApdu acResponse, int expectedCidByte) {
            Tlv idxTlv = card.get(0x8F);
            Tlv issuerCert = card.get(0x90);
            Tlv issuerExpTlv = card.get(0x9F32);
            Tlv iccCert = card.get(0x9F46);
            Tlv iccExpTlv = card.get(0x9F47);
            Tlv sdad = card.get(0x9F4B);
            if (idxTlv == null || idxTlv.length() != 1 || issuerCert == null
                    || issuerExpTlv == null || iccCert == null || iccExpTlv == null || sdad == null) {
                return false;
            }
            // Without a PAN from 5A or Track 2, the certificate chain can't be checked, so CDA
            // fails.
            byte[] pan = pan();
            if (pan == null) {
                return false;
            }
            byte[] recovered = null;
            byte[] signed = null;
            byte[] transactionHash = null;
            byte[] cardHash = null;
            // The unpredictable number comes from terminal data; it is passed to signature
            // verification as the terminal side of the dynamic data.
            byte[] unpredictable = terminal.get(0x9F37);
            // Each slot holds a certificate value copy, and the `finally` block wipes every slot
            // whether recovery succeeds or throws.
            byte[][] wipe = new byte[6][];
            try {
                LocalDate today = activation.context().date();
                Capk capk = findCapk(today);
                if (capk == null) {
                    return false;
                }
                // An unusable key throws OdaException, which the catch below turns into false.
                capk.verifyUsable(today);

                wipe[0] = issuerCert.value();
                wipe[1] = valueOrNull(0x92);
                wipe[2] = issuerExpTlv.value();
                // The issuer key is recovered from the CA key, the issuer certificate, the
                // optional remainder (92) and the exponent, and checked against the PAN and date.
                RsaPublicKey issuerKey = IssuerCertificate.recover(capk, wipe[0], wipe[1], wipe[2], pan, today, capks);

                wipe[3] = iccCert.value();
                wipe[4] = valueOrNull(0x9F48);
                wipe[5] = iccExpTlv.value();
                // The ICC key recovery pulls the static data lazily through `staticData()`,
                // hashing the ODA records and optionally the AIP.
                RsaPublicKey iccKey = IccCertificate.recover(issuerKey, wipe[3], wipe[4], wipe[5],
                        staticData(), pan, today);

                signed = sdad.value();
                recovered = DynamicSignature.verify(iccKey, signed, unpredictable);

                // Recovered dynamic data: length | ICC dynamic number | CID | cryptogram (8) |
                // transaction data hash (20).
                if (recovered.length < 1) {
                    return false;
                }
                // Example with dynLen 8: at least 38 bytes are needed. Bytes 1–8 are the ICC
                // dynamic number, p = 9 is the CID, 10–17 the cryptogram and 18–37 the 20-byte
                // hash.
                int dynLen = recovered[0] & 0xFF;
                if (dynLen < 1 || recovered.length < dynLen + 1 + 1 + 8 + 20) {
                    return false;
                }
                int p = dynLen + 1;
                if ((recovered[p] & 0xFF) != expectedCidByte) {
                    return false; // CID mismatch recovered vs returned
                }
                // Recomputed from the data the terminal actually sent and the response received,
                // then compared in constant time with the hash the card signed.
                transactionHash = transactionDataHash(acResponse);
                cardHash = Arrays.copyOfRange(recovered, p + 9, p + 29);
                if (!Bytes.constantTimeEquals(transactionHash, cardHash)) {
                    return false;
                }
                // On success, the signed cryptogram replaces the one in the response, and 9F4C is
                // set from the dynamic number bytes.
                putCard(0x9F26, Arrays.copyOfRange(recovered, p + 1, p + 9));
                putCard(0x9F4C, Arrays.copyOfRange(recovered, 1, dynLen + 1));
                return true;
            } catch (OdaException | TlvParseException e) {
                return false;
            } finally {
                Bytes.wipe(pan);
                Bytes.wipe(recovered);
                Bytes.wipe(signed);
                Bytes.wipe(transactionHash);
                Bytes.wipe(cardHash);
                for (byte[] w : wipe) {
                    Bytes.wipe(w);
                }
            }
        }

        /** SHA-1 over PDOL data, CDOL1 data and the response template without the SDAD. */
        private byte[] transactionDataHash(ResponseApdu acResponse) {
            // The order is fixed: PDOL data from the last GPO sent (after any TTQ retries), then
            // CDOL1 data, then the 77 template's children other than 9F4B. A runtime without SHA-1
            // raises IllegalStateException.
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
            acResponse.digestChildrenExcept(sha1, 0x77,
                    0x9F4B);
            return sha1.digest();
        }

        /** Static data to be authenticated: the ODA records, plus the AIP when the tag list names it. */
        private StaticDataSource staticData() {
            // The lambda runs when the ICC certificate recovery consumes it, so it reads
            // `odaRecords` and `card` at that moment. Records are hashed first, then the AIP.
            return md -> {
                for (int i = 0; i < odaRecords.size(); i++) {
                    if (odaWholeRecord.get(i)) {
                        odaRecords.get(i).digestData(md); // SFI above 10: complete record
                    } else {
                        odaRecords.get(i).digestTemplateValue(md, 0x70);
                    }
                }
                Tlv tagList = card.get(0x9F4A);
                if (tagList != null) {
                    byte[] list = tagList.value();
                    try {
                        // A static data tag list naming anything other than exactly tag 82 makes
                        // the static data unusable, failing CDA.
                        if (list.length != 1 || (list[0] & 0xFF) != 0x82) {
                            throw new OdaException(OdaException.Code.MISSING_DATA);
                        }
                    } finally {
                        Bytes.wipe(list);
                    }
                    byte[] aip = card.get(0x82).value();
                    try {
                        md.update(aip);
                    } finally {
                        Bytes.wipe(aip);
                    }
                }
            };
        }

        /** Full PAN of the card (Tag 5A strict, else the PAN part of Track 2). */
        private byte[] pan() {
            // Tag 5A is returned as-is when it is 6–10 bytes long. Otherwise the PAN is cut from
            // Track 2 at the first 0xD nibble.
            Tlv panTlv = card.get(0x5A);
            if (panTlv != null && panTlv.length() >= 6 && panTlv.length() <= 10) {
                return panTlv.value();
            }
            Tlv t2Tlv = card.get(0x57);
            if (t2Tlv == null) {
                return null;
            }
            byte[] t2 = t2Tlv.value();
            try {
                int nibbles = 0;
                for (; nibbles < t2.length * 2; nibbles++) {
                    // Nibble i is the high half of byte i/2 when i is even, else the low half.
                    int nib = (nibbles & 1) == 0 ? (t2[nibbles / 2] >> 4) & 0x0F : t2[nibbles / 2] & 0x0F;
                    if (nib == 0x0D) {
                        break;
                    }
                    // A non-digit before the separator means the Track 2 data can't yield a PAN.
                    if (nib > 9) {
                        return null;
                    }
                }
                // Between 12 and 19 digits are required. If no separator is found, the nibble
                // count is twice the Track 2 length and must still fall in range.
                if (nibbles < 12 || nibbles > 19) {
                    return null;
                }
                // Example: 16 digits copy 8 whole bytes. With 19 digits, 10 bytes are copied, and
                // the last byte's low nibble (the 0xD separator) is forced to 0xF padding.
                byte[] pan = new byte[(nibbles + 1) / 2];
                System.arraycopy(t2, 0, pan, 0, pan.length);
                if ((nibbles & 1) == 1) {
                    pan[pan.length - 1] |= 0x0F;
                }
                return pan;
            } finally {
                Bytes.wipe(t2);
            }
        }

        /**
         * The command is wiped in `finally` even if the transport throws. The response is tracked
         * for wiping before it is returned.
         */
        private ResponseApdu transceiveGpo(CardTransport transport, byte[] data) throws CardTransportException {
            CommandApdu gpo = Apdus.getProcessingOptions(data);
            ResponseApdu r;
            try {
                r = transport.transceive(gpo);
            } finally {
                gpo.wipe();
            }
            toWipe.add(r);
            return r;
        }

        /** Whether the card's PDOL asks for the given tag. */
        private static boolean pdolRequestsTag(Tlv pdolTlv, int tag) {
            // A missing PDOL means no tag is requested. The DOL copy is wiped on every return.
            if (pdolTlv == null) {
                return false;
            }
            byte[] dol = pdolTlv.value();
            try {
                for (DolEntry e : Dol.parse(dol)) {
                    if (e.tag() == tag) {
                        return true;
                    }
                }
            } finally {
                Bytes.wipe(dol);
            }
            return false;
        }

        /**
         * Values come from the terminal map as it stands at call time, which is why `run` sets
         * TVR, TTQ and CVM results before building each DOL.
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
         * Constructed TLVs are descended into and not stored themselves, so `card` holds only
         * primitive tags. A later duplicate is wiped.
         */
        private void collect(List<Tlv> items) {
            for (Tlv t : items) {
                if (t.isConstructed()) {
                    collect(t.children());
                } else if (!card.containsKey(t.tag())) {
                    card.put(t.tag(), t);
                } else {
                    t.wipe(); // duplicate tag: the first one wins
                }
            }
        }

        /**
         * Returns a value copy for the caller to wipe, or null for an optional tag the card didn't
         * send.
         */
        private byte[] valueOrNull(int tag) {
            Tlv t = card.get(tag);
            return t == null ? null : t.value();
        }

        /**
         * Replaces any earlier TLV under the tag and wipes it. The argument array is also wiped,
         * so callers pass a fresh range copy.
         */
        private void putCard(int tag, byte[] value) {
            Tlv old = card.put(tag, Tlv.primitive(tag, value));
            if (old != null) {
                old.wipe();
            }
            Bytes.wipe(value);
        }

        /** Final card-data assembly: card tags plus kernel-authoritative tags from the terminal data. */
        private CardDataRecord buildRecord() {
            // Tags always taken from the terminal instead of the card.
            int[] terminalTags = {0x9F37, 0x9F02, 0x9F03, 0x5F2A, 0x9A, 0x9C, 0x9F1A, 0x95, 0x9B,
                    0x9F33, 0x9F35, 0x9F34, 0x9F09};
            // Tags replaced by the terminal's value only when the card supplied them.
            int[] replaceOnlyTags = {0x9F21, 0x9F41, 0x9F66};
            // Card copies of the 13 terminal-owned tags are removed and wiped first, so the output
            // carries only the terminal's values for them.
            for (int t : terminalTags) {
                Tlv fromCard = card.remove(t);
                if (fromCard != null) {
                    fromCard.wipe();
                }
            }
            // These are re-added from terminal data only if the card had sent them and the
            // terminal holds a value.
            List<Integer> replacedByTerminal = new ArrayList<Integer>();
            for (int t : replaceOnlyTags) {
                Tlv fromCard = card.remove(t);
                if (fromCard != null) {
                    fromCard.wipe();
                    replacedByTerminal.add(t);
                }
            }
            // The card's DF name and AID are dropped; the selected DF name is added below.
            for (int t : new int[] {0x84, 0x4F}) {
                // Tags 84 and 4F from the card are dropped; 84 is re-added below from the selected
                // DF name.
                Tlv fromCard = card.remove(t);
                if (fromCard != null) {
                    fromCard.wipe();
                }
            }
            // Output order: remaining card tags in read order, then terminal-owned tags the
            // terminal holds, then replaced tags, then 84.
            List<Tlv> out = new ArrayList<Tlv>(card.values());
            for (int t : terminalTags) {
                byte[] v = terminal.get(t);
                if (v != null) {
                    out.add(Tlv.primitive(t, v));
                }
            }
            for (int t : replacedByTerminal) {
                byte[] v = terminal.get(t);
                if (v != null) {
                    out.add(Tlv.primitive(t, v));
                }
            }
            byte[] dfName = activation.selectedDfName();
            try {
                out.add(Tlv.primitive(0x84, dfName));
            } finally {
                Bytes.wipe(dfName);
            }
            // The FCI from activation goes into the record alongside the tag list.
            return new CardDataRecord(out, activation.fci());
        }

        /**
         * Called from the `finally` in `process` on every exit. It wipes responses, parsed trees
         * unless handed off, card TLVs, value buffers, all terminal map values and both DOL data
         * arrays.
         */
        void wipe() {
            for (ResponseApdu r : toWipe) {
                r.wipe();
            }
            if (!handedOff) {
                for (Tlv t : parsedRoots) {
                    t.wipe();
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
            for (byte[] v : terminal.values()) {
                Bytes.wipe(v);
            }
            Bytes.wipe(pdolData);
            Bytes.wipe(cdolData);
        }
    }
}
