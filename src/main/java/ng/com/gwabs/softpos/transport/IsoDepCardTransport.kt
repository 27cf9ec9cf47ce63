/*
 * Wraps an already connected Android `IsoDep` handle as a `CardTransport` that sends one encoded
 * command APDU per call and returns the parsed response. The timeout is applied once at
 * construction. Each `transceive` call then runs in two phases: send, with platform exceptions
 * turned into `CardTransportException` reasons, and parse, with a length check first. After each
 * phase the buffer it used is passed to `Bytes.wipe`.
 */
package ng.com.gwabs.softpos.transport

import android.nfc.TagLostException
import android.nfc.tech.IsoDep

import java.io.IOException

import ng.com.gwabs.softpos.kernel.apdu.CommandApdu
import ng.com.gwabs.softpos.kernel.apdu.ResponseApdu
import ng.com.gwabs.softpos.kernel.transport.CardTransport
import ng.com.gwabs.softpos.kernel.transport.CardTransportException
import ng.com.gwabs.softpos.kernel.util.Bytes

/**
 * [CardTransport] implemented over an Android `android.nfc.tech.IsoDep` handle.
 *
 * This is a passthrough. Its only job is APDU framing: convert a
 * [CommandApdu] into raw command bytes, hand them to [IsoDep.transceive],
 * and parse the returned bytes back into a [ResponseApdu].
 *
 * This class never throws raw `IOException` / `TagLostException` /
 * `SecurityException` / `IllegalStateException` from [transceive]; it
 * translates all of them to [CardTransportException].
 *
 * The caller must have already `connect()`-ed [isoDep] before constructing
 * this class.
 *
 * Empty-response handling: a real APDU response always carries at least the
 * SW1/SW2 status word, so a `null` response or one shorter than 2 bytes is
 * reported as `PROTOCOL_ERROR`.
 */
class IsoDepCardTransport(
    private val isoDep: IsoDep,
    timeoutMillis: Int = DEFAULT_TIMEOUT_MS,
) : CardTransport {

    init {
        // A timeout the platform rejects is ignored; the transport stays
        // usable with whatever timeout the platform already had.
        runCatching { isoDep.timeout = timeoutMillis }
    }

    /**
     * The encoded command is wiped whether or not the send succeeds, so `command` has to be
     * encoded again if the call is retried.
     */
    override fun transceive(command: CommandApdu): ResponseApdu {
        val cmdBytes = command.encode()
        // `TagLostException` is a subclass of `IOException`, so its catch must stay ahead of the
        // `IOException` one. Otherwise a lost tag would be reported as `IO_ERROR` instead of
        // `CARD_LOST`.
        val raw = try {
            isoDep.transceive(cmdBytes)
        } catch (e: TagLostException) {
            throw CardTransportException(CardTransportException.Reason.CARD_LOST, e)
        } catch (e: IOException) {
            throw CardTransportException(CardTransportException.Reason.IO_ERROR, e)
        } catch (e: SecurityException) {
            throw CardTransportException(CardTransportException.Reason.CARD_LOST, e)
        } catch (e: IllegalStateException) {
            // Thrown when the tag handle is no longer usable; treat it as
            // card-lost.
            throw CardTransportException(CardTransportException.Reason.CARD_LOST, e)
        } finally {
            // Best-effort wipe of the encoded C-APDU once it has been sent.
            Bytes.wipe(cmdBytes)
        }
        // This is a separate try from the send, so the response bytes reach `Bytes.wipe` both when
        // the length check throws and when `ResponseApdu.parse` throws.
        try {
            // A 1-byte reply such as `[0x90]` fails here with `PROTOCOL_ERROR`. A 2-byte reply
            // such as `[0x90, 0x00]` passes on to the parser with an empty data field.
            if (raw == null || raw.size < 2) {
                throw CardTransportException(CardTransportException.Reason.PROTOCOL_ERROR)
            }
            return ResponseApdu.parse(raw)
        } finally {
            // Best-effort wipe of the raw response after parsing.
            Bytes.wipe(raw)
        }
    }

    companion object {
        /** Default transceive timeout in milliseconds. */
        const val DEFAULT_TIMEOUT_MS: Int = 2500
    }
}
