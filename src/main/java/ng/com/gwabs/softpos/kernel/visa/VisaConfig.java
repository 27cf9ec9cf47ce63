/*
 * Holds one set of Visa kernel terminal parameters: the TTQ, terminal capabilities, additional
 * terminal capabilities, terminal type, application version, an optional IFD serial number and an
 * always-online flag. The constructors check every length, copy each array in and mask some TTQ
 * and capability bits, so every instance already carries the adjusted values. The public getters
 * hand out fresh copies. The package-private predicates read single bits from the stored,
 * already-masked TTQ, so what they report reflects that masking.
 */
package ng.com.gwabs.softpos.kernel.visa;

import ng.com.gwabs.softpos.kernel.util.Hex;

public final class VisaConfig {
    private final byte[] additionalTerminalCapabilities; // 5 bytes
    private final byte[] ttqBase;               // 4 bytes
    private final byte[] terminalCapabilities;  // 3 bytes
    private final int terminalType;
    private final byte[] applicationVersion;    // 2 bytes
    /**
     * Null means there is no serial number; a non-null value must be exactly 8 bytes.
     */
    private final byte[] ifdSerialNumber;       // 8 bytes, optional
    private final boolean alwaysOnline;

    public VisaConfig(byte[] ttqBase, byte[] terminalCapabilities, int terminalType,
                      byte[] applicationVersion, byte[] ifdSerialNumber, boolean alwaysOnline) {
        // Delegates with a fixed 5-byte additional terminal capabilities value, which passes the
        // length check in the full constructor.
        this(ttqBase, terminalCapabilities, terminalType, applicationVersion,
                ifdSerialNumber, alwaysOnline, Hex.decode("6000F0F000"));
    }

    public VisaConfig(byte[] ttqBase, byte[] terminalCapabilities, int terminalType,
                      byte[] applicationVersion, byte[] ifdSerialNumber, boolean alwaysOnline,
                      byte[] additionalTerminalCapabilities) {
        // Every argument is checked before the object can be used; a bad one throws
        // IllegalArgumentException and no instance is produced.
        if (additionalTerminalCapabilities == null || additionalTerminalCapabilities.length != 5) {
            throw new IllegalArgumentException("Additional terminal capabilities must be 5 bytes");
        }
        this.additionalTerminalCapabilities = additionalTerminalCapabilities.clone();
        if (ttqBase == null || ttqBase.length != 4) {
            throw new IllegalArgumentException("TTQ must be 4 bytes");
        }
        if (terminalCapabilities == null || terminalCapabilities.length != 3) {
            throw new IllegalArgumentException("Terminal capabilities must be 3 bytes");
        }
        // Accepts 0 to 255, the range of one unsigned byte; for example, 0x21 from sandboxDefaults
        // passes.
        if (terminalType < 0 || terminalType > 0xFF) {
            throw new IllegalArgumentException("Terminal type out of range");
        }
        if (applicationVersion == null || applicationVersion.length != 2) {
            throw new IllegalArgumentException("Application version must be 2 bytes");
        }
        if (ifdSerialNumber != null && ifdSerialNumber.length != 8) {
            throw new IllegalArgumentException("IFD serial number must be 8 bytes");
        }

        // The masks below work on this copy, so the caller's array keeps its original bits.
        this.ttqBase = ttqBase.clone();
        // Signature support is never advertised in the TTQ.
        this.ttqBase[0] &= ~0x02;
        // Clear the two high bits of TTQ byte 2.
        this.ttqBase[1] &= 0x3f;
        // The array is copied before index 1 is masked, so the caller's array is left untouched.
        this.terminalCapabilities = terminalCapabilities.clone();
        // Clear bits 0x80, 0x20 and 0x10 of the CVM capability byte.
        this.terminalCapabilities[1] &= (byte) ~0xb0;
        this.terminalType = terminalType;
        this.applicationVersion = applicationVersion.clone();
        this.ifdSerialNumber = ifdSerialNumber == null ? null : ifdSerialNumber.clone();
        this.alwaysOnline = alwaysOnline;
    }

    /**
     * Uses the six-argument constructor, so the additional capabilities come from its fixed
     * default, and the TTQ and capability masks still apply to the bytes given here.
     */
    public static VisaConfig sandboxDefaults() {
        return new VisaConfig(
                Hex.decode("25004000"), // TTQ
                Hex.decode("0048C8"), // terminal capabilities
                0x21,                 // terminal type
                Hex.decode("008C"),   // application version 140
                null,
                true                 // always online
        );
    }

    public byte[] ttqBase() {
        return ttqBase.clone();
    }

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
        // A missing serial number stays null rather than becoming an empty array.
        return ifdSerialNumber == null ? null : ifdSerialNumber.clone();
    }

    public boolean alwaysOnline() {
        return alwaysOnline;
    }

    /**
     * Reads bit 0x04 of index 0; the constructor clears only bit 0x02 of that byte, so this bit
     * passes through from the caller unchanged.
     */
    boolean onlinePinSupported() {
        return (ttqBase[0] & 0x04) != 0;
    }

    boolean odaForOnlineSupported() {
        return (ttqBase[0] & 0x01) != 0;
    }

    /**
     * Reads index 2, which the constructor never masks.
     */
    boolean consumerDeviceCvmSupported() {
        return (ttqBase[2] & 0x40) != 0;
    }

    // TTQ byte 1, bit 0x20: qVSDC supported.
    boolean qvsdcSupported() {
        return (ttqBase[0] & 0x20) != 0;
    }
}
