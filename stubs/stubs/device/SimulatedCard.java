/*
 * Stands in for a contactless card's EMV application at the APDU level, for the kernel tests and
 * for ContactlessCard (the card held to the phone on runs and tests). It answers SELECT PPSE,
 * SELECT of its one AID, GET PROCESSING OPTIONS, READ RECORD and GENERATE AC the way a card does,
 * building each answer as TLV. The GPO and GENERATE AC answers come from functions each user
 * sets, and the cryptogram is derived from the terminal data the kernel sent. Every command is
 * logged, encoded, before the kernel wipes it.
 */
package stubs.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import ng.com.gwabs.softpos.kernel.apdu.Apdus;
import ng.com.gwabs.softpos.kernel.apdu.CommandApdu;
import ng.com.gwabs.softpos.kernel.apdu.ResponseApdu;
import ng.com.gwabs.softpos.kernel.api.KernelOutcome;
import ng.com.gwabs.softpos.kernel.api.TransactionContext;
import ng.com.gwabs.softpos.kernel.api.TransactionType;
import ng.com.gwabs.softpos.kernel.tlv.Tlv;
import ng.com.gwabs.softpos.kernel.tlv.TlvEncoder;
import ng.com.gwabs.softpos.kernel.tlv.TlvParser;
import ng.com.gwabs.softpos.kernel.tlv.TlvSearch;
import ng.com.gwabs.softpos.kernel.transport.CardTransport;
import ng.com.gwabs.softpos.kernel.util.Hex;

public final class SimulatedCard implements CardTransport {

    public static final String PAN = "5A081234567890123456";
    public static final String TRACK2 = "57131234567890123456D30122010000000000000F";
    public static final byte[] UN = Hex.decode("A1B2C3D4");
    /** A CDOL1 asking for the usual terminal data. */
    public static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F37049F35019F3403";

    /** Every command received, encoded at arrival. */
    public final List<byte[]> sent = new ArrayList<>();
    /** Record templates (70) keyed by {@code sfi << 8 | record}. */
    public final Map<Integer, Tlv> records = new HashMap<>();
    /** GPO data (the value of 83) to the response. */
    public Function<byte[], ResponseApdu> onGpo;
    /** GENERATE AC (P1, CDOL data) to the response. */
    public BiFunction<Integer, byte[], ResponseApdu> onGenerateAc;

    private final byte[] aid;
    private final Tlv fci;

    /** A card with one application whose FCI carries {@code label} and, if not null, the PDOL. */
    public SimulatedCard(String aidHex, String label, String pdolHex) {
        this.aid = Hex.decode(aidHex);
        List<Tlv> proprietary = new ArrayList<>();
        proprietary.add(p(0x50, Hex.encode(label.getBytes(StandardCharsets.US_ASCII))));
        if (pdolHex != null) {
            proprietary.add(p(0x9F38, pdolHex));
        }
        this.fci = c(0x6F, p(0x84, aidHex), Tlv.constructed(0xA5, proprietary));
        // The usual single record: track 2, PAN, expiry, CDOL1.
        records.put(1 << 8 | 1, c(0x70, tlvs(TRACK2 + PAN + "5F24033012315F3401018C" + hexLen(CDOL1) + CDOL1)));
    }

    @Override
    public ResponseApdu transceive(CommandApdu command) {
        sent.add(command.encode());
        byte[] data = command.data();
        switch (command.ins()) {
            case 0xA4:
                if (Arrays.equals(data, Apdus.PPSE_NAME)) {
                    return ok(c(0x6F, p(0x84, Hex.encode(Apdus.PPSE_NAME)),
                            c(0xA5, c(0xBF0C, c(0x61, p(0x4F, Hex.encode(aid)), p(0x87, "01"))))));
                }
                return Arrays.equals(data, aid) ? ok(fci) : ResponseApdu.of(new byte[0], 0x6A82);
            case 0xA8:
                return onGpo.apply(TlvParser.parse(data).get(0).value());
            case 0xB2: {
                Tlv rec = records.get((command.p2() >> 3) << 8 | command.p1());
                return rec == null ? ResponseApdu.of(new byte[0], 0x6A83) : ok(rec);
            }
            case 0xAE:
                return onGenerateAc.apply(command.p1(), data);
            default:
                return ResponseApdu.of(new byte[0], 0x6D00);
        }
    }

    /** The data of every GPO command received, in order. */
    public List<byte[]> gpoData() {
        List<byte[]> out = new ArrayList<>();
        for (byte[] c : sent) {
            if ((c[1] & 0xFF) == 0xA8) {
                out.add(TlvParser.parse(Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF))).get(0).value());
            }
        }
        return out;
    }

    /** A GENERATE AC answer in format 2 whose cryptogram is derived from the CDOL data. */
    public static ResponseApdu generateAcAnswer(int cid, byte[] cdolData) {
        return ok(c(0x77, p(0x9F27, String.format("%02X", cid)), p(0x9F36, "0001"),
                p(0x9F26, Hex.encode(cryptogram(cdolData))), p(0x9F10, "0110A00000")));
    }

    /** The first 8 bytes of SHA-256 over the terminal data. */
    public static byte[] cryptogram(byte[] terminalData) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(terminalData), 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A purchase of 10.00 NGN on 2025-06-01 with the fixed unpredictable number. */
    public static TransactionContext purchase() {
        return new TransactionContext(1000, 566, 566, TransactionType.PURCHASE,
                LocalDate.of(2025, 6, 1), UN);
    }

    /**
     * Checks an online request whose record carries the terminal's own data next to the card's
     * cryptogram, and returns the record's ICC data.
     */
    public static List<Tlv> assertOnlineWithTerminalData(KernelOutcome outcome) {
        assertEquals(outcome.toString(), KernelOutcome.Type.ONLINE_REQUEST, outcome.type());
        List<Tlv> icc = outcome.data().get().iccData();
        for (int tag : new int[] {0x9F02, 0x9F03, 0x9F1A, 0x5F2A, 0x9A, 0x9C, 0x95, 0x9F33, 0x9F35,
                0x9F26, 0x9F27, 0x9F36, 0x84}) {
            assertTrue("missing " + Integer.toHexString(tag), TlvSearch.first(icc, tag).isPresent());
        }
        assertArrayEquals(UN, TlvSearch.first(icc, 0x9F37).get().value());
        assertArrayEquals(Hex.decode("000000001000"), TlvSearch.first(icc, 0x9F02).get().value());
        assertArrayEquals(Hex.decode("250601"), TlvSearch.first(icc, 0x9A).get().value());
        return icc;
    }

    public static ResponseApdu ok(Tlv template) {
        return ResponseApdu.of(TlvEncoder.encode(template), 0x9000);
    }

    public static Tlv p(int tag, String hex) {
        return Tlv.primitive(tag, Hex.decode(hex));
    }

    public static Tlv c(int tag, Tlv... children) {
        return Tlv.constructed(tag, Arrays.asList(children));
    }

    public static Tlv[] tlvs(String hex) {
        return TlvParser.parse(Hex.decode(hex)).toArray(new Tlv[0]);
    }

    private static String hexLen(String hex) {
        return String.format("%02X", hex.length() / 2);
    }
}
