/*
 * Manages one NFC reader-mode window for a host activity and hands each discovered ISO-DEP card to
 * a caller callback as an `IsoDepCardTransport`. Two atomic flags gate the handoff: `active` says
 * whether discoveries are accepted at all, and `inFlight` lets at most one card be dispatched at a
 * time. `start` must run before any card can be delivered, and `stop` or `deactivate` shuts the
 * gate. Cleanup always closes the tag and releases `inFlight` before returning or rethrowing,
 * whether connect failed, the session was stopped mid-dispatch, or the callback threw.
 */
package ng.com.gwabs.softpos.transport

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

import ng.com.gwabs.softpos.kernel.transport.CardTransport

/**
 * Wraps [NfcAdapter.enableReaderMode] so a single tap-to-pay flow can:
 *
 *  1. Check that NFC is available and enabled on the device
 *  2. Register a reader callback that hands us each discovered [IsoDep]
 *  3. Stop reader mode when the caller is done (success, cancel, or failure)
 *
 * This class only owns the Android reader-mode lifecycle; the APDU framing
 * lives in [IsoDepCardTransport].
 *
 * Usage:
 *
 *     val session = NfcReaderSession()
 *     when (session.start(activity) { transport ->
 *         // triggered from the reader-mode callback thread — hop to the
 *         // UI thread if you need to update views.
 *         paymentController.execute(transport)
 *     }) {
 *         StartResult.Started -> { /* listening */ }
 *         StartResult.NfcUnavailable -> { /* hardware absent */ }
 *         StartResult.NfcDisabled -> { /* prompt user to enable */ }
 *     }
 *     // ...
 *     session.stop()  // from onPause / onDestroy
 */
class NfcReaderSession(
    /**
     * Reader-mode presence-check interval, ms. Set to [DEFAULT_PRESENCE_CHECK_DELAY_MS]
     * by default. This only governs how often Android checks that the card
     * is still in range.
     */
    private val presenceCheckDelayMs: Int = DEFAULT_PRESENCE_CHECK_DELAY_MS,
    /**
     * IsoDep transceive timeout in milliseconds. The default is
     * [IsoDepCardTransport.DEFAULT_TIMEOUT_MS] (2500 ms). Tests can pass a
     * smaller value.
     */
    private val isoDepTimeoutMs: Int = IsoDepCardTransport.DEFAULT_TIMEOUT_MS,
) {

    /** Returned result of a [start] attempt. */
    sealed interface StartResult {
        /** Reader mode is active and the callback will receive discovered cards. */
        data object Started : StartResult

        /** This device has no NFC hardware. */
        data object NfcUnavailable : StartResult

        /** NFC hardware exists but the user has it toggled off. */
        data object NfcDisabled : StartResult
    }

    /**
     * A weak reference, so the session does not keep the activity alive. `stop` uses it to find
     * the adapter to disable, and cleanly skips that step once the activity has been collected.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Written by `start`, `deactivate` and the test hook, and read by the reader callback thread,
     * hence atomic.
     */
    private val active = AtomicBoolean(false)

    // True while a discovered card is being handed to the caller. Guards
    // [dispatchTransport] against a concurrent tag discovery dispatching
    // a second card while the first is still in use.
    private val inFlight = AtomicBoolean(false)

    /**
     * Enable reader mode on [activity]'s NFC adapter. On a discovered
     * [IsoDep] tag, the caller's [onCard] receives a connected-and-ready
     * [IsoDepCardTransport]; the session closes the underlying tag after
     * `onCard` returns.
     */
    fun start(
        activity: Activity,
        onCard: (IsoDepCardTransport) -> Unit,
    ): StartResult {
        // Both early returns happen before any field is touched, so a failed start leaves the
        // previous `active`/`inFlight` state unchanged.
        val adapter = NfcAdapter.getDefaultAdapter(activity)
            ?: return StartResult.NfcUnavailable
        if (!adapter.isEnabled) return StartResult.NfcDisabled

        activityRef = WeakReference(activity)
        // Reset the in-flight gate so a new start registers a fresh reader window.
        inFlight.set(false)
        // This is set before `enableReaderMode` so that a card discovered immediately after
        // registration is not dropped by the `active` check.
        active.set(true)
        val options = Bundle().apply {
            putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, presenceCheckDelayMs)
        }
        // The flags poll only NFC-A and NFC-B, skip the platform's NDEF probe of the tag, and
        // suppress the system tap sound. Each discovery calls `handleTag` on the reader callback
        // thread.
        adapter.enableReaderMode(
            activity,
            { tag -> handleTag(tag, onCard) },
            NfcAdapter.FLAG_READER_NFC_A
                or NfcAdapter.FLAG_READER_NFC_B
                or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
            options,
        )
        return StartResult.Started
    }

    /**
     * Stop reader mode. Safe to call multiple times.
     *
     * If a card is in flight, [deactivate] only flips the [active] gate; the
     * tag is closed by [dispatchTransport] once the callback returns, and any
     * subsequent tag discovery is rejected.
     */
    fun stop() {
        // The gate is closed first, so any discovery delivered while reader mode is being disabled
        // is rejected.
        deactivate()
        val activity = activityRef?.get()
        // `disableReaderMode` is skipped when the activity is gone or finishing. In that case only
        // the `active` gate stops further handoffs.
        if (activity != null && !activity.isFinishing) {
            NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)
        }
        // Clearing the reference makes repeated `stop` calls do nothing beyond flipping `active`.
        activityRef = null
    }

    /**
     * Stop handoff for [handleTag] without calling [NfcAdapter.disableReaderMode].
     * The platform callback stays registered until [stop] runs; this gate
     * makes it drop discoveries.
     */
    fun deactivate() {
        active.set(false)
    }

    /**
     * Test hook that sets `active=true` / `inFlight=false` without invoking
     * [NfcAdapter.enableReaderMode].
     */
    internal fun markActiveForTest() {
        active.set(true)
        inFlight.set(false)
    }

    /**
     * Testable dispatch seam that backs [handleTag]. Generic over the transport
     * type so host tests can pass in a plain `CardTransport`.
     *
     * Returns true iff `onCard` ran for this invocation. `false` is the
     * handoff-gate rejection path; a rejected call never dispatches (and
     * never closes the underlying card handle, which belongs to the callback
     * that is currently running).
     */
    internal fun <T : CardTransport> dispatchTransport(
        connect: () -> T?,
        close: () -> Unit,
        onCard: (T) -> Unit,
    ): Boolean {
        // Worked case: with `active` true and `inFlight` false, the first discovery takes the
        // slot. A second discovery arriving while `onCard` is running finds `inFlight` true and
        // returns false without touching the tag.
        if (!active.get()) return false
        // Take the in-flight slot; only one caller wins.
        if (!inFlight.compareAndSet(false, true)) return false
        // If `connect` throws, the slot is freed and the exception propagates to the caller.
        // Because `connect` in `handleTag` maps I/O, security and state failures to null, only
        // other exceptions take this path.
        val transport = try {
            connect()
        } catch (e: Throwable) {
            // Connect threw unexpectedly — still close and release the
            // in-flight gate so the next discovery does not get wedged.
            runCatching { close() }
            inFlight.set(false)
            throw e
        }
        // A failed connect returns false, the same as a gate rejection, so a false result does not
        // tell the caller which of the two happened.
        if (transport == null) {
            runCatching { close() }
            inFlight.set(false)
            return false
        }
        // The session may have been deactivated since the check above —
        // re-check here so we don't dispatch onCard into a stopped session.
        if (!active.get()) {
            runCatching { close() }
            inFlight.set(false)
            return false
        }
        // The callback's exception is held rather than rethrown at once, so the close and gate
        // release below still run first.
        var fatal: Throwable? = null
        try {
            onCard(transport)
        } catch (t: Throwable) {
            // An exception from onCard must not leak the tag. Close + reset
            // the gate, then rethrow.
            fatal = t
        }
        // The `finally` releases `inFlight` on every path through the close step, so the next
        // discovery is never blocked.
        try {
            runCatching { close() }
        } finally {
            inFlight.set(false)
        }
        // The callback's original exception is rethrown unchanged, and true is returned only when
        // `onCard` completed normally.
        if (fatal != null) throw fatal
        return true
    }

    /**
     * Tags that do not support ISO-DEP return here without taking the `inFlight` slot.
     */
    private fun handleTag(tag: Tag, onCard: (IsoDepCardTransport) -> Unit) {
        val isoDep = IsoDep.get(tag) ?: return
        dispatchTransport(
            connect = {
                var transport: IsoDepCardTransport? = null
                try {
                    // The transport is built only after a successful `connect`, so its timeout
                    // setter runs on an open handle. Any of the three caught failures becomes
                    // null, which `dispatchTransport` answers by closing the tag and returning
                    // false.
                    isoDep.connect()
                    transport = IsoDepCardTransport(isoDep, isoDepTimeoutMs)
                } catch (_: IOException) {
                    transport = null
                } catch (_: SecurityException) {
                    transport = null
                } catch (_: IllegalStateException) {
                    transport = null
                }
                transport
            },
            close = { isoDep.close() },
            onCard = onCard,
        )
    }

    companion object {
        /** Default presence-check delay for reader mode, in milliseconds. */
        const val DEFAULT_PRESENCE_CHECK_DELAY_MS: Int = 500
    }
}
