/*
 * Performs the card's dynamic signature step. It builds command data from the card's DDOL, or from
 * a default that asks only for the 4-byte unpredictable number, sends it through
 * Apdus.internalAuthenticate and the transport, and checks the signed dynamic data in the reply
 * with the ICC key. The challenge is passed to DynamicSignature.verify so the signature must match
 * this exact command data. The method returns the length-prefixed number at the start of the
 * recovered data. Temporary buffers, APDUs and parsed responses are wiped in finally blocks,
 * whether the step succeeds or fails.
 */
package ng.com.gwabs.softpos.kernel.oda;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ng.com.gwabs.softpos.kernel.apdu.Apdus;
import ng.com.gwabs.softpos.kernel.apdu.CommandApdu;
import ng.com.gwabs.softpos.kernel.apdu.ResponseApdu;
import ng.com.gwabs.softpos.kernel.dol.Dol;
import ng.com.gwabs.softpos.kernel.dol.DolEntry;
import ng.com.gwabs.softpos.kernel.tlv.Tlv;
import ng.com.gwabs.softpos.kernel.tlv.TlvParseException;
import ng.com.gwabs.softpos.kernel.transport.CardTransport;
import ng.com.gwabs.softpos.kernel.transport.CardTransportException;
import ng.com.gwabs.softpos.kernel.util.Bytes;

/** ODA using ICC Dynamic Data Authentication. */
public final class DynamicDataAuthentication {
    /** Default DDOL: the 4-byte Unpredictable Number (9F37). */
    private static final byte[] DEFAULT_DDOL = {(byte) 0x9F, 0x37, 0x04};

    private DynamicDataAuthentication() { }

    public static byte[] authenticate(CardTransport transport, RsaPublicKey iccKey,
                                      byte[] cardDdol, Map<Integer, byte[]> terminal)
            throws CardTransportException {
        // The terminal map must already hold a 4-byte value under 9F37; otherwise nothing is sent.
        byte[] unpredictable = terminal == null ? null : terminal.get(0x9F37);
        if (iccKey == null || unpredictable == null || unpredictable.length != 4) {
            throw new OdaException(OdaException.Code.MISSING_DATA);
        }
        byte[] challenge = null;
        CommandApdu command = null;
        ResponseApdu response = null;
        try {
            // A null card DDOL falls back to DEFAULT_DDOL, and any DDOL without a 9F37 entry fails
            // with MISSING_DATA below.
            List<DolEntry> entries = Dol.parse(cardDdol == null ? DEFAULT_DDOL : cardDdol);
            boolean hasUn = false;
            for (DolEntry entry : entries) {
                if (entry.tag() == 0x9F37) {
                    // The DDOL must request 9F37 exactly once and at exactly 4 bytes, so the
                    // challenge always carries the full terminal value; a second request counts as
                    // malformed.
                    if (entry.length() != 4 || hasUn) throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
                    hasUn = true;
                }
            }
            if (!hasUn) throw new OdaException(OdaException.Code.MISSING_DATA);
            // Values are taken from the terminal map in DDOL order, e.g. with the default DDOL the
            // challenge is just the 4 unpredictable-number bytes.
            challenge = Dol.buildShortCommandData(entries, terminal);
            command = Apdus.internalAuthenticate(challenge);
            response = transport.transceive(command);
            // A status word other than success counts as missing data, not as a signature failure.
            if (!response.isSuccess()) throw new OdaException(OdaException.Code.MISSING_DATA);
            return verifyResponse(response, iccKey, challenge);
        } catch (TlvParseException e) {
            throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
        } finally {
            // Runs on success and failure alike; the command and response are wiped only if they
            // were created.
            Bytes.wipe(challenge);
            if (command != null) command.wipe();
            if (response != null) response.wipe();
        }
    }

    /**
     * Accepts either a bare tag 80 whose whole value is the signature, or a tag 77 template
     * holding exactly one 9F4B child; any other layout is malformed.
     */
    private static byte[] verifyResponse(ResponseApdu response, RsaPublicKey key, byte[] challenge) {
        List<Tlv> roots = response.parseTlv();
        byte[] signature = null;
        byte[] dynamic = null;
        try {
            if (roots.size() != 1) throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
            Tlv root = roots.get(0);
            Tlv sdad = null;
            if (root.tag() == 0x80) {
                sdad = root;
            } else if (root.tag() == 0x77) {
                for (Tlv child : root.children()) if (child.tag() == 0x9F4B) {
                    if (sdad != null) throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
                    sdad = child;
                }
            }
            // The signature must be exactly key.length() bytes long before recovery is attempted.
            if (sdad == null || sdad.length() != key.length()) throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
            signature = sdad.value();
            // The recovered dynamic data is wiped once the dynamic number has been copied out.
            dynamic = DynamicSignature.verify(key, signature, challenge);
            // The first recovered byte gives the number's length, which must be 2..8 and fit
            // within the data. Example: recovered bytes 03 AA BB CC return AA BB CC.
            int numberLength = dynamic.length == 0 ? 0 : (dynamic[0] & 0xFF);
            if (numberLength < 2 || numberLength > 8 || numberLength >= dynamic.length) {
                throw new OdaException(OdaException.Code.MALFORMED_SIGNATURE);
            }
            // A copy is returned because dynamic is wiped in the finally block below.
            return Arrays.copyOfRange(dynamic, 1, numberLength + 1);
        } finally {
            // The signature, the recovered data and the parsed response trees are all wiped, so
            // only the returned copy remains.
            Bytes.wipe(signature);
            Bytes.wipe(dynamic);
            roots.forEach(Tlv::wipe);
        }
    }
}
