/*
 * Hands one PIN from SecurePinActivity to the card worker that waits for it. await opens a wait
 * under a fresh session id, lets the caller start the PIN screen with that id and blocks until
 * complete delivers digits or null, cancel ends it, or the timeout passes. Digits that arrive for
 * no open wait are wiped.
 */
package ng.com.gwabs.softpos.sdk.internal.pin

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import ng.com.gwabs.softpos.kernel.util.Bytes
import ng.com.gwabs.softpos.sdk.SoftPosTheme

@Suppress("ClassName")
internal object pinBridge {

    private class Wait(val token: PinRequestToken, val theme: SoftPosTheme) {
        val done = CountDownLatch(1)
        @Volatile var pin: ByteArray? = null
    }

    private val waits = ConcurrentHashMap<String, Wait>()

    /**
     * Blocks the calling worker until the PIN screen opened by [launch] completes, for at most
     * [timeoutSeconds]. Returns the PIN digits (values 0-9), or null when cancelled, refused or
     * timed out. The caller owns and wipes the returned array.
     */
    fun await(token: PinRequestToken, theme: SoftPosTheme, timeoutSeconds: Long, launch: (sessionId: String) -> Unit): ByteArray? {
        val sessionId = UUID.randomUUID().toString()
        val wait = Wait(token, theme)
        waits[sessionId] = wait
        try {
            launch(sessionId)
            if (!wait.done.await(timeoutSeconds, TimeUnit.SECONDS)) return null
            return wait.pin
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            return null
        } finally {
            waits.remove(sessionId)
            synchronized(wait) {
                // A PIN that arrived after the wait ended is not handed to anyone.
                if (wait.done.count > 0L) wait.pin?.let(Bytes::wipe)
                wait.done.countDown()
            }
        }
    }

    /** Ends every open wait of [token] with no PIN. */
    fun cancel(token: PinRequestToken) {
        waits.entries.filter { it.value.token === token }.forEach { complete(it.key, null) }
    }

    /** The theme of an open wait, or null once it has ended. */
    fun theme(sessionId: String): SoftPosTheme? = waits[sessionId]?.theme

    /** Delivers [pin] (copied; the caller wipes its own array) or null to the wait of [sessionId]. */
    fun complete(sessionId: String, pin: ByteArray?) {
        val wait = waits.remove(sessionId) ?: return
        synchronized(wait) {
            if (wait.done.count == 0L) return
            wait.pin = pin?.copyOf()
            wait.done.countDown()
        }
    }
}
