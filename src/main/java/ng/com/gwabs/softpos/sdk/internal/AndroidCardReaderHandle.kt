/*
 * Adapts the platform NfcReaderSession to CardReaderHandle by forwarding start, deactivate and
 * stop unchanged to one session built with the given IsoDep timeout.
 */
package ng.com.gwabs.softpos.sdk.internal

import android.app.Activity

import ng.com.gwabs.softpos.kernel.transport.CardTransport
import ng.com.gwabs.softpos.transport.NfcReaderSession

// Production card-reader adapter over the platform NfcReaderSession.
internal class AndroidCardReaderHandle(isoDepTimeoutMs: Int) : CardReaderHandle {
    /**
     * Created once per handle, so repeated start and stop calls reuse the same session.
     */
    private val session = NfcReaderSession(isoDepTimeoutMs = isoDepTimeoutMs)

    override fun start(
        activity: Activity,
        onCard: (CardTransport) -> Unit,
    ): NfcReaderSession.StartResult = session.start(activity, onCard)

    override fun deactivate() {
        session.deactivate()
    }

    override fun stop() {
        session.stop()
    }
}
