/*
 * Abstracts the card reader used for the tap phase so the NFC session can be swapped; start hands
 * card transports to onCard and returns the session's start result.
 */
package ng.com.gwabs.softpos.sdk.internal

import android.app.Activity

import ng.com.gwabs.softpos.kernel.transport.CardTransport
import ng.com.gwabs.softpos.transport.NfcReaderSession

// Card-reader seam used to drive the tap phase; production uses AndroidCardReaderHandle.
internal interface CardReaderHandle {
    fun start(
        activity: Activity,
        onCard: (CardTransport) -> Unit,
    ): NfcReaderSession.StartResult

    fun deactivate()

    fun stop()
}
