/*
 * IsoDep transport under Robolectric: a command goes out encoded and the reply comes back parsed;
 * platform failures map to CardTransportException reasons (lost tag, I/O, revoked or closed
 * handle) and a reply shorter than a status word is a protocol error. Robolectric's ShadowIsoDep
 * can only throw a plain IOException, so the shadow below replays whatever the case needs.
 */
package ng.com.gwabs.softpos.transport

import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import java.io.IOException

import ng.com.gwabs.softpos.kernel.apdu.CommandApdu
import ng.com.gwabs.softpos.kernel.transport.CardTransportException
import ng.com.gwabs.softpos.kernel.transport.CardTransportException.Reason
import ng.com.gwabs.softpos.kernel.util.Hex

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowIsoDep

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [IsoDepCardTransportTest.ScriptedIsoDep::class])
class IsoDepCardTransportTest {

    /**
     * Replaces IsoDep.transceive: it records each command as hex, throws the scripted failure if
     * one is set, and otherwise returns reply unchanged, null included. Both fields persist
     * between calls, so a test must reset them itself.
     */
    @Implements(IsoDep::class)
    class ScriptedIsoDep : ShadowIsoDep() {
        var failure: Exception? = null
        var reply: ByteArray? = null
        val sent = mutableListOf<String>()

        @Implementation
        override fun transceive(data: ByteArray): ByteArray? {
            sent += Hex.encode(data)
            failure?.let { throw it }
            return reply
        }
    }

    private val isoDep = ShadowIsoDep.newInstance()
    private val card = Shadow.extract<ScriptedIsoDep>(isoDep)
    /**
     * SELECT by name: the data is the 14 ASCII bytes of the name, and Ne is 256, which short
     * encoding writes as Le 00.
     */
    private val select = CommandApdu(0x00, 0xA4, 0x04, 0x00, "2PAY.SYS.DDF01".toByteArray(Charsets.US_ASCII), 256)

    @Test
    fun commandGoesOutEncodedAndTheReplyComesBackParsed() {
        card.reply = Hex.decode("6F0384015A" + "9000")
        val transport = IsoDepCardTransport(isoDep)
        // Constructing the transport sets the IsoDep timeout.
        assertEquals(IsoDepCardTransport.DEFAULT_TIMEOUT_MS, isoDep.timeout)
        val response = transport.transceive(select)
        // Header 00 A4 04 00, then Lc 0E for 14 data bytes, the name in ASCII hex, and Le 00.
        assertEquals(listOf("00A404000E325041592E5359532E444446303100"), card.sent)
        // The last two reply bytes, 90 00, become the status word, and the five bytes before them
        // become the data.
        assertEquals(0x9000, response.sw())
        assertArrayEquals(Hex.decode("6F0384015A"), response.data())
    }

    @Test
    fun platformFailuresAndShortRepliesMapToReasons() {
        val transport = IsoDepCardTransport(isoDep)
        // SecurityException and IllegalStateException map to CARD_LOST like TagLostException, and
        // only a plain IOException maps to IO_ERROR. In each case the thrown exception itself must
        // be kept as the cause.
        val failures = listOf(
            TagLostException() to Reason.CARD_LOST,
            IOException() to Reason.IO_ERROR,
            SecurityException() to Reason.CARD_LOST,
            IllegalStateException() to Reason.CARD_LOST,
        )
        for ((thrown, reason) in failures) {
            card.failure = thrown
            val e = assertThrows(CardTransportException::class.java) { transport.transceive(select) }
            // The simple class name is the assertion message, so a failure names the pair that
            // broke.
            assertEquals(thrown.javaClass.simpleName, reason, e.reason())
            assertSame(thrown, e.cause)
        }
        // Clears the failure so that the scripted reply is returned.
        card.failure = null
        // A null reply and a one-byte reply both lack the two-byte status word, so both map to
        // PROTOCOL_ERROR.
        for (reply in listOf(null, byteArrayOf(0x90.toByte()))) {
            card.reply = reply
            val e = assertThrows(CardTransportException::class.java) { transport.transceive(select) }
            assertEquals(Reason.PROTOCOL_ERROR, e.reason())
        }
    }
}
