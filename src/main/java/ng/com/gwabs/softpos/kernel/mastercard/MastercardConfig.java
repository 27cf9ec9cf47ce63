/*
 * Holds the reader-level Mastercard terminal parameters, checks each byte array for its exact
 * length and stores its own copy. The constructor also rewrites some capability and risk
 * management bits from the CVM flags, so stored values can differ from those passed in. Accessors
 * hand out fresh copies, so the object cannot change after construction.
 */
package ng.com.gwabs.softpos.kernel.mastercard;

import ng.com.gwabs.softpos.kernel.util.Hex;

/**
 * Reader-level Mastercard parameters. These are the values a
 * deployment configures once.
 */
public final class MastercardConfig {

    private final byte[] terminalCapabilities;
    private final byte[] additionalTerminalCapabilities;
    private final int terminalType;
    private final byte[] applicationVersion;
    private final byte[] terminalRiskManagementData;
    private final byte[] ifdSerialNumber;
    private final byte[] tacDenial;
    private final byte[] tacOnline;
    private final byte[] tacDefault;
    private final boolean onlinePin;
    private final boolean onDeviceCvm;
    private final boolean cda;

    public MastercardConfig(byte[] terminalCapabilities, byte[] additionalTerminalCapabilities,
            int terminalType, byte[] applicationVersion, byte[] terminalRiskManagementData,
            byte[] ifdSerialNumber, byte[] tacDenial, byte[] tacOnline, byte[] tacDefault,
            boolean onlinePin, boolean signature, boolean onDeviceCvm, boolean cda) {
        // sized returns a copy, so the mask below changes only the stored array; for example, a
        // CVM byte of 0xF8 is stored as 0x48.
        this.terminalCapabilities = sized(terminalCapabilities, 3, "Terminal capabilities");
        // Clear bits 0xB0 of the CVM capability byte: offline PIN and signature are never advertised.
        this.terminalCapabilities[1] &= (byte) ~0xB0;
        this.additionalTerminalCapabilities =
                sized(additionalTerminalCapabilities, 5, "Additional terminal capabilities");
        // Terminal type must fit in one unsigned byte, 0 to 255.
        if (terminalType < 0 || terminalType > 0xFF) {
            throw new IllegalArgumentException("Terminal type out of range");
        }
        this.terminalType = terminalType;
        this.applicationVersion = sized(applicationVersion, 2, "Application version");
        this.terminalRiskManagementData =
                sized(terminalRiskManagementData, 8, "Terminal risk management data");
        // First byte follows the configured CVMs: online PIN (0x40), a fixed 0x08, on-device CVM (0x04).
        this.terminalRiskManagementData[0] = (byte) ((0x08
                | (onlinePin ? 0x40 : 0)
                | (onDeviceCvm ? 0x04 : 0)));
        // Second byte is always cleared.
        this.terminalRiskManagementData[1] = 0;
        // The IFD serial number is optional: null stays null, and any other value must be 8 bytes.
        this.ifdSerialNumber = ifdSerialNumber == null ? null : sized(ifdSerialNumber, 8, "IFD serial number");
        this.tacDenial = sized(tacDenial, 5, "TAC denial");
        this.tacOnline = sized(tacOnline, 5, "TAC online");
        this.tacDefault = sized(tacDefault, 5, "TAC default");
        this.onlinePin = onlinePin;
        this.onDeviceCvm = onDeviceCvm;
        // cda only records the flag; nothing in this class derives bytes from it.
        this.cda = cda;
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
    public static MastercardConfig sandboxDefaults() {
        // The constructor recomputes the first two risk management bytes given here from the
        // online PIN and on-device CVM flags below.
        return new MastercardConfig(
                Hex.decode("0048C8"),            // 9F33 terminal capabilities
                Hex.decode("6000F0F000"),         // 9F40 additional terminal capabilities
                0x21,                             // 9F35 terminal type
                Hex.decode("0002"),               // 9F09 application version
                Hex.decode("4C00800000000000"),   // 9F1D terminal risk management data
                null,                             // 9F1E IFD serial: absent
                Hex.decode("0000000000"),         // TermActionCode denial
                Hex.decode("FFFFFFFFFF"),         // TermActionCode online
                Hex.decode("FFFFFFFFFF"),         // TermActionCode default
                true,                             // online PIN
                false,                            // signature (ignored)
                true,                             // on-device CVM
                true);                            // CDA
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

    public byte[] terminalRiskManagementData() {
        return terminalRiskManagementData.clone();
    }

    public byte[] ifdSerialNumber() {
        // Null when no IFD serial number was configured.
        return ifdSerialNumber == null ? null : ifdSerialNumber.clone();
    }

    public byte[] tacDenial() {
        return tacDenial.clone();
    }

    public byte[] tacOnline() {
        return tacOnline.clone();
    }

    public byte[] tacDefault() {
        return tacDefault.clone();
    }

    public boolean onlinePin() {
        return onlinePin;
    }

    public boolean signature() {
        return false; // signature is never supported
    }

    public boolean onDeviceCvm() {
        return onDeviceCvm;
    }

    public boolean cda() {
        return cda;
    }
}
