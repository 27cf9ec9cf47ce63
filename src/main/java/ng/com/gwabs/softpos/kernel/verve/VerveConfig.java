/*
 * Holds the reader-level Verve terminal parameters: capabilities, terminal type, application
 * version, an optional IFD serial number, the denial action code, the ordered TTPI (C7) values the
 * kernel tries on GPO, and the online PIN, CDA and on-device CVM flags. The constructor checks each
 * byte array for its exact length and stores its own copy, and the accessors hand out fresh
 * copies, so the object cannot change after construction.
 */
package ng.com.gwabs.softpos.kernel.verve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ng.com.gwabs.softpos.kernel.util.Hex;

/**
 * Reader-level Verve parameters. These are the values a deployment configures once.
 */
public final class VerveConfig {

    private final byte[] terminalCapabilities;
    private final byte[] additionalTerminalCapabilities;
    private final int terminalType;
    private final byte[] applicationVersion;
    private final byte[] ifdSerialNumber;
    private final byte[] tacDenial;
    private final List<byte[]> ttpiCandidates;
    private final boolean onlinePin;
    private final boolean cda;
    private final boolean onDeviceCvm;

    /**
     * @param ttpiCandidates the TTPI values for GPO in the order they are tried, the first being
     *                       the initial value; at least one, each 4 bytes
     */
    public VerveConfig(byte[] terminalCapabilities, byte[] additionalTerminalCapabilities,
            int terminalType, byte[] applicationVersion, byte[] ifdSerialNumber, byte[] tacDenial,
            List<byte[]> ttpiCandidates, boolean onlinePin, boolean cda, boolean onDeviceCvm) {
        this.terminalCapabilities = sized(terminalCapabilities, 3, "Terminal capabilities");
        this.additionalTerminalCapabilities =
                sized(additionalTerminalCapabilities, 5, "Additional terminal capabilities");
        // Terminal type must fit in one unsigned byte, 0 to 255.
        if (terminalType < 0 || terminalType > 0xFF) {
            throw new IllegalArgumentException("Terminal type out of range");
        }
        this.terminalType = terminalType;
        this.applicationVersion = sized(applicationVersion, 2, "Application version");
        // The IFD serial number is optional: null stays null, and any other value must be 8 bytes.
        this.ifdSerialNumber = ifdSerialNumber == null ? null : sized(ifdSerialNumber, 8, "IFD serial number");
        this.tacDenial = sized(tacDenial, 5, "TAC denial");
        if (ttpiCandidates == null || ttpiCandidates.isEmpty()) {
            throw new IllegalArgumentException("At least one TTPI candidate is required");
        }
        List<byte[]> ttpi = new ArrayList<>(ttpiCandidates.size());
        for (byte[] candidate : ttpiCandidates) {
            ttpi.add(sized(candidate, 4, "TTPI candidate"));
        }
        this.ttpiCandidates = Collections.unmodifiableList(ttpi);
        this.onlinePin = onlinePin;
        this.cda = cda;
        this.onDeviceCvm = onDeviceCvm;
    }

    /**
     * Throws IllegalArgumentException for null or a wrong length, with a message such as "TAC
     * denial must be 5 bytes"; otherwise returns a copy.
     */
    private static byte[] sized(byte[] v, int n, String what) {
        if (v == null || v.length != n) {
            throw new IllegalArgumentException(what + " must be " + n + " bytes");
        }
        return v.clone();
    }

    /** Test values for sandbox use; not deployment values. */
    public static VerveConfig sandboxDefaults() {
        // The TTPI candidates follow the kernel's TTQ candidates byte for byte. Byte 2 bit 8 set
        // lets the kernel put the CVM-required bit there per transaction.
        List<byte[]> ttpi = new ArrayList<>();
        ttpi.add(Hex.decode("25804000"));
        ttpi.add(Hex.decode("27804000"));
        ttpi.add(Hex.decode("36804000"));
        ttpi.add(Hex.decode("26004000"));
        return new VerveConfig(
                Hex.decode("0048C8"),            // 9F33 terminal capabilities
                Hex.decode("6000F0F000"),         // 9F40 additional terminal capabilities
                0x21,                             // 9F35 terminal type
                Hex.decode("0002"),               // 9F09 application version
                null,                             // 9F1E IFD serial: absent
                Hex.decode("0000000000"),         // TermActionCode denial
                ttpi,                             // C7 TTPI candidates
                true,                             // online PIN
                true,                             // CDA
                true);                            // on-device CVM
    }

    /**
     * Each array accessor returns a fresh copy, so changing a returned array does not alter this
     * configuration.
     */
    public byte[] terminalCapabilities() {
        return terminalCapabilities.clone();
    }

    public byte[] additionalTerminalCapabilities() {
        return additionalTerminalCapabilities.clone();
    }

    public int terminalType() {
        return terminalType;
    }

    public byte[] applicationVersion() {
        return applicationVersion.clone();
    }

    public byte[] ifdSerialNumber() {
        // Null when no IFD serial number was configured.
        return ifdSerialNumber == null ? null : ifdSerialNumber.clone();
    }

    public byte[] tacDenial() {
        return tacDenial.clone();
    }

    /** The TTPI candidates in the order they are tried; each call returns fresh copies. */
    public List<byte[]> ttpiCandidates() {
        List<byte[]> out = new ArrayList<>(ttpiCandidates.size());
        for (byte[] candidate : ttpiCandidates) {
            out.add(candidate.clone());
        }
        return out;
    }

    public boolean onlinePin() {
        return onlinePin;
    }

    public boolean cda() {
        return cda;
    }

    public boolean onDeviceCvm() {
        return onDeviceCvm;
    }
}
