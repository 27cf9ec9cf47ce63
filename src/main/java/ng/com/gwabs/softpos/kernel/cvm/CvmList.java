/*
 * Chooses a cardholder verification method by walking the card's CVM list in order against the
 * transaction facts and the terminal capabilities. process reads the two amount thresholds and
 * tests each rule's condition with conditionSatisfied. It stops at the first rule that succeeds,
 * that is the explicit fail code, or that fails without its continue bit. The Result carries the
 * chosen method, the three CVM Results bytes (method byte, condition byte, outcome) and TVR byte 3
 * bits for the caller. Only online PIN and No CVM can succeed here; offline PIN and signature are
 * recorded as requested but never performed.
 */
package ng.com.gwabs.softpos.kernel.cvm;

import ng.com.gwabs.softpos.kernel.tlv.TlvParseException;

/**
 * Evaluates a CVM List (tag 8E) in card order and returns the selected
 * method plus the CVM Results bytes.
 */
public final class CvmList {
        /** Transaction values the CVM conditions are checked against. */
        public static final class Context {
                /**
                 * Compared as-is with the list's X and Y amounts for conditions 6 to 9.
                 */
                public final long amountMinor;
                /**
                 * Conditions 6 to 9 hold only when this equals applicationCurrency.
                 */
                public final int transactionCurrency;
                public final int applicationCurrency;
                /**
                 * Conditions 1, 2, 4 and 5 read these three flags, and condition 2 holds only when
                 * all three are false.
                 */
                public final boolean unattendedCash;
                public final boolean manualCash;
                public final boolean purchaseWithCashback;

                public Context(long amountMinor, int transactionCurrency, int applicationCurrency,
                                           boolean unattendedCash, boolean manualCash, boolean purchaseWithCashback) {
                        this.amountMinor = amountMinor;
                        this.transactionCurrency = transactionCurrency;
                        this.applicationCurrency = applicationCurrency;
                        this.unattendedCash = unattendedCash;
                        this.manualCash = manualCash;
                        this.purchaseWithCashback = purchaseWithCashback;
                }
        }

        /** CVMs the terminal can perform; signature is never supported. */
        public static final class Capabilities {
                public final boolean onlinePin;
                public final boolean signature;
                public final boolean noCvm;

                public Capabilities(boolean onlinePin, boolean signature, boolean noCvm) {
                        this.onlinePin = onlinePin;
                        // Always false whatever is passed. process never reads this field, so no
                        // rule succeeds through signature.
                        this.signature = false;
                        this.noCvm = noCvm;
                }
        }

        /** Outcome of CVM processing with the 3-byte CVM Results value. */
        public static final class Result {
                public final Selected selected;
                public final byte[] cvmResults;
                /**
                 * 0x80 is set on every failing outcome, 0x40 when an unrecognised rule was seen,
                 * and 4 when online PIN is chosen.
                 */
                public final int tvrByte3Bits;
                /**
                 * True when a satisfied rule asked for an offline PIN, even though the terminal
                 * did not perform it.
                 */
                public final boolean offlinePinRequested;

                Result(Selected selected, byte[] cvmResults, int tvrByte3Bits) {
                        this(selected, cvmResults, tvrByte3Bits, false);
                }

                Result(Selected selected, byte[] cvmResults, int tvrByte3Bits, boolean offlinePinRequested) {
                        this.selected = selected;
                        this.cvmResults = cvmResults;
                        this.tvrByte3Bits = tvrByte3Bits;
                        this.offlinePinRequested = offlinePinRequested;
                }
        }

        public enum Selected {
                ONLINE_PIN,
                SIGNATURE,
                NO_CVM,
                FAILED,
                SIGNATURE_NOT_SUPPORTED
        }

        public static final int CODE_FAIL = 0x00;
        public static final int CODE_PLAINTEXT_PIN_ICC = 0x01;
        public static final int CODE_ONLINE_PIN = 0x02;
        public static final int CODE_PLAINTEXT_PIN_AND_SIGNATURE = 0x03;
        public static final int CODE_ENCIPHERED_PIN_ICC = 0x04;
        public static final int CODE_ENCIPHERED_PIN_AND_SIGNATURE = 0x05;
        public static final int CODE_SIGNATURE = 0x1E;
        public static final int CODE_NO_CVM = 0x1F;

        private CvmList() {}

    public static Result process(byte[] list, Capabilities caps, Context ctx) {
        // The list needs the 8 amount bytes plus at least one 2-byte rule and no odd trailing
        // byte; for example, length 13 is rejected.
        if (list == null || list.length < 10 || (list.length - 8) % 2 != 0)
            throw new TlvParseException("CVM list length invalid", list == null ? 0 : list.length);
        // X and Y are read as unsigned big-endian 32-bit integers, so 00 00 03 E8 gives 1000.
        long x = bcdOrBinary(list, 0);
        long y = bcdOrBinary(list, 4);
        // Stays set across later rules, so any outcome after an unrecognised rule reports bit
        // 0x40.
        boolean unrecognised = false;
        boolean signatureRequested = false;
        boolean offlinePinRequested = false;
        for (int offset = 8; offset < list.length; offset += 2) {
            int codeByte = list[offset] & 0xFF;
            int condition = list[offset + 1] & 0xFF;
            // Bit 0x40 means move on to the next rule if this one fails, and the low six bits
            // select the method.
            boolean failContinue = (codeByte & 0x40) != 0;
            int code = codeByte & 0x3F;
            // A set top bit, or a condition from 10 to 127, marks the rule unrecognised and skips
            // it without failing. Conditions 128 and up pass this check, but conditionSatisfied
            // rejects them.
            if ((codeByte & 0x80) != 0 || (condition > 9 && condition < 128)) {
                unrecognised = true;
                continue;
            }
            if (!conditionSatisfied(condition, x, y, ctx)) continue;
            // Requests are noted for every satisfied rule before it is known whether the method is
            // performed. This lets a later failure report SIGNATURE_NOT_SUPPORTED or
            // offlinePinRequested.
            signatureRequested |= code == CODE_SIGNATURE || code == CODE_PLAINTEXT_PIN_AND_SIGNATURE
                || code == CODE_ENCIPHERED_PIN_AND_SIGNATURE;
            offlinePinRequested |= code == CODE_PLAINTEXT_PIN_ICC || code == CODE_PLAINTEXT_PIN_AND_SIGNATURE
                || code == CODE_ENCIPHERED_PIN_ICC || code == CODE_ENCIPHERED_PIN_AND_SIGNATURE;
            // Condition 03 (terminal supports the CVM) only applies to methods
            // this terminal can actually perform.
            if (condition == 3 && !((code == CODE_ONLINE_PIN && caps.onlinePin)
                || (code == CODE_NO_CVM && caps.noCvm) || code == CODE_FAIL)) continue;
            switch (code) {
                case CODE_FAIL:
                    // The fail code ends processing at once, regardless of bit 0x40, with outcome
                    // byte 0x01.
                    return new Result(signatureRequested ? Selected.SIGNATURE_NOT_SUPPORTED : Selected.FAILED,
                        new byte[]{(byte) codeByte, (byte) condition, 0x01},
                        0x80 | (unrecognised ? 0x40 : 0), offlinePinRequested);
                case CODE_ONLINE_PIN:
                    // For example, rule 42 06 with amount 500, X 1000 and equal currencies
                    // satisfies condition 6 and returns {42, 06, 00} with bits 0x04.
                    if (caps.onlinePin) return new Result(Selected.ONLINE_PIN, new byte[]{(byte) codeByte, (byte) condition, 0x00},
                        4 | (unrecognised ? 0x40 : 0));
                    break;
                case CODE_SIGNATURE:
                    // Signature is not performed by this terminal.
                    break;
                case CODE_NO_CVM:
                    // No CVM succeeds with outcome byte 0x02 and no TVR bits other than a possible
                    // 0x40.
                    if (caps.noCvm) return new Result(Selected.NO_CVM, new byte[]{(byte) codeByte, (byte) condition, 0x02},
                        unrecognised ? 0x40 : 0);
                    break;
                case CODE_PLAINTEXT_PIN_ICC:
                case CODE_PLAINTEXT_PIN_AND_SIGNATURE:
                case CODE_ENCIPHERED_PIN_ICC:
                case CODE_ENCIPHERED_PIN_AND_SIGNATURE:
                    // Offline PIN is not performed by this terminal.
                    break;
                default:
                    // An unknown method code sets the flag and then falls through to the
                    // continue-bit check below.
                    unrecognised = true;
            }
            // Reached when a satisfied rule's method was not performed; without bit 0x40, this
            // rule's bytes are reported with outcome 0x01.
            if (!failContinue)
                return new Result(signatureRequested ? Selected.SIGNATURE_NOT_SUPPORTED : Selected.FAILED,
                    new byte[]{(byte) codeByte, (byte) condition, 0x01},
                    0x80 | (unrecognised ? 0x40 : 0), offlinePinRequested);
        }
        // Reached when no rule ended processing, and reports 3F 00 01 with the failure bit.
        return new Result(signatureRequested ? Selected.SIGNATURE_NOT_SUPPORTED : Selected.FAILED,
            new byte[]{0x3F, 0, 1}, 0x80 | (unrecognised ? 0x40 : 0), offlinePinRequested);
    }

    /**
     * Condition 3 returns true here because process applies the capability check itself. Any code
     * above 9 returns false.
     */
    private static boolean conditionSatisfied(int condition, long x, long y, Context c) {
        switch (condition) {
            case 0: return true;
            case 1: return c.unattendedCash;
            case 2: return !c.unattendedCash && !c.manualCash && !c.purchaseWithCashback;
            case 3: return true;
            case 4: return c.manualCash;
            case 5: return c.purchaseWithCashback;
            // Conditions 6 and 8 use strict less-than, and 7 and 9 use at-or-above, so with X 1000
            // an amount of 1000 satisfies 7 but not 6.
            case 6: return sameCurrency(c) && c.amountMinor < x;
            case 7: return sameCurrency(c) && c.amountMinor >= x;
            case 8: return sameCurrency(c) && c.amountMinor < y;
            case 9: return sameCurrency(c) && c.amountMinor >= y;
            default: return false;
        }
    }
    private static boolean sameCurrency(Context c) { return c.transactionCurrency == c.applicationCurrency; }
    private static long bcdOrBinary(byte[] b, int o) {
        return ((long) b[o] & 0xFF) << 24 | ((long) b[o + 1] & 0xFF) << 16
            | ((long) b[o + 2] & 0xFF) << 8 | ((long) b[o + 3] & 0xFF);
    }
}
