/*
 * Runs a single NFC card probe and delivers its outcome through a CardProbeListener. start builds
 * a Run, records it as active and lets it register lifecycle hooks, arm a watchdog and open the
 * reader. The card callback drives DiagnosticCardReader over the transport. Every exit path,
 * whether success, error, timeout, pause, destruction or cancel, funnels into finish, which clears
 * active, releases the caller's hold and then invokes the listener.
 */
package ng.com.gwabs.softpos.sdk.internal.probe

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import ng.com.gwabs.softpos.kernel.transport.CardTransport
import ng.com.gwabs.softpos.kernel.transport.CardTransportException
import ng.com.gwabs.softpos.sdk.CardProbeListener
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.transport.NfcReaderSession

/**
 * Owns the one active card probe: it holds the NFC reader session, the
 * lifecycle cancellation hooks and the timeout watchdog, and makes sure the
 * probe reads at most once and reports its result exactly once.
 */
internal object ProbeSession {

    /**
     * Reader-side outcomes are posted here so finish and the listener run on the main thread; the
     * watchdog is scheduled on it too.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The run that cancel targets; finish sets it back to null.
     */
    private var active: Run? = null

    fun start(
        activity: Activity,
        timeout: Int,
        callback: CardProbeListener,
        authorized: () -> Boolean,
        released: () -> Unit,
    ) {
        val run = Run(activity, timeout, callback, authorized, released)
        // Assigned before run.start, so a finish triggered inside start, such as NFC being
        // unavailable, clears it again at once.
        active = run
        run.start(activity)
    }

    fun cancel() {
        // With no active run this does nothing; otherwise the outcome is CANCELLED unless the run
        // has already finished.
        active?.finish(null, ErrorCode.CANCELLED)
    }

    private class Run(
        activity: Activity,
        timeout: Int,
        private val callback: CardProbeListener,
        private val authorized: () -> Boolean,
        private val released: () -> Unit,
    ) : Application.ActivityLifecycleCallbacks {

        /**
         * Held weakly so the run does not keep the activity alive; the pause and destroy hooks
         * compare against it by identity.
         */
        private val owner = WeakReference(activity)
        private val application = activity.application
        private val reader = NfcReaderSession(isoDepTimeoutMs = timeout)
        /**
         * reading admits only the first card callback; stopped marks that finish has run and also
         * aborts exchanges mid-read.
         */
        private val reading = AtomicBoolean(false)
        private val stopped = AtomicBoolean(false)

        /**
         * Watchdog reporting TIMEOUT; finish removes it so it cannot fire after another outcome.
         */
        private val timedOut = Runnable { finish(null, ErrorCode.TIMEOUT) }

        fun start(activity: Activity) {
            // A finishing or destroyed activity is rejected up front with CANCELLED, before any
            // hook or watchdog is registered.
            if (activity.isFinishing || activity.isDestroyed) {
                finish(null, ErrorCode.CANCELLED)
                return
            }
            application.registerActivityLifecycleCallbacks(this)
            // The watchdog is fixed at 30,000 ms; the timeout argument only configures the reader
            // session.
            main.postDelayed(timedOut, 30_000)

            try {
                val result = reader.start(activity) { transport ->
                    read(transport)
                }
                when (result) {
                    NfcReaderSession.StartResult.NfcUnavailable ->
                        finish(null, ErrorCode.NFC_UNAVAILABLE)
                    NfcReaderSession.StartResult.NfcDisabled ->
                        finish(null, ErrorCode.NFC_DISABLED)
                    NfcReaderSession.StartResult.Started -> Unit
                }
            } catch (e: RuntimeException) {
                // A RuntimeException while starting the reader is reported as NFC_UNAVAILABLE.
                finish(null, ErrorCode.NFC_UNAVAILABLE)
            }
        }

        private fun read(transport: CardTransport) {
            // Returns for any second card callback and for a card arriving after the run has
            // ended.
            if (!reading.compareAndSet(false, true) || stopped.get()) return
            val lines = try {
                // Authorization is checked only once a card is present; failing it ends the probe
                // with DEVICE_NOT_TRUSTED before any APDU is sent.
                if (!authorized()) {
                    main.post { finish(null, ErrorCode.DEVICE_NOT_TRUSTED) }
                    return
                }
                DiagnosticCardReader.read { apdu ->
                    if (stopped.get()) {
                        throw CardTransportException(CardTransportException.Reason.CARD_LOST)
                    }
                    transport.transceive(apdu)
                }
            } catch (e: Exception) {
                // Any exception from the read, including that CARD_LOST, becomes
                // CARD_NOT_SUPPORTED; if finish already ran, the posted call has no effect.
                main.post { finish(null, ErrorCode.CARD_NOT_SUPPORTED) }
                return
            }
            main.post { finish(lines, null) }
        }

        fun finish(lines: List<String>?, error: ErrorCode?) {
            // Only the first caller passes; later outcomes, such as a timeout after success was
            // posted, are dropped.
            if (!stopped.compareAndSet(false, true)) return
            main.removeCallbacks(timedOut)
            application.unregisterActivityLifecycleCallbacks(this)
            try {
                reader.stop()
            } catch (e: RuntimeException) {
                // Stopping is best-effort; the probe ends either way.
            }
            // Cleared and released before the listener is called, so the listener sees the session
            // already released.
            active = null
            released()
            if (error != null) {
                callback.onProbeFailed(error)
            } else {
                // A null list with no error is reported as an empty list.
                callback.onProbeComplete(lines.orEmpty())
            }
        }

        override fun onActivityPaused(activity: Activity) {
            // Only the probe's own activity counts; pausing it ends the probe, so the activity
            // must stay resumed for the whole read.
            if (activity === owner.get()) finish(null, ErrorCode.CANCELLED)
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (activity === owner.get()) finish(null, ErrorCode.CANCELLED)
        }

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityResumed(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    }
}
