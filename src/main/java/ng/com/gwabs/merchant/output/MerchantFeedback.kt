/*
 * Soundbox feedback: spoken announcements for approved and declined payments and for incoming
 * transfers, in the way a counter-top payment speaker confirms a sale. Payment and transfer
 * announcements follow the merchant's soundbox setting (MerchantPreferences.soundbox); speak and
 * testVoiceAlert always talk. One TextToSpeech engine is shared by the process and created on first
 * use; text asked for before the engine is ready is queued and spoken once it initialises.
 */
package ng.com.gwabs.merchant.output

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.StoredTxnStatus

object MerchantFeedback {
    private val lock = Any()
    private var tts: TextToSpeech? = null
    private var ready = false
    private val pending = ArrayDeque<String>()
    private var earlyInitStatus: Int? = null

    /** Announces a stored payment's outcome; other statuses (pending, reversal) stay silent. */
    fun payment(context: Context, tx: StoredTransaction, schemeBucket: String? = null) {
        if (!MerchantPreferences(context).soundbox) return
        when (tx.status) {
            StoredTxnStatus.APPROVED -> speak(context, buildCardApprovedAnnouncement(tx.amountMinor, tx.txnType, schemeBucket ?: tx.scheme))
            StoredTxnStatus.DECLINED -> speak(context, "Payment declined.")
            else -> Unit
        }
    }

    fun incomingTransfer(context: Context, amountMinor: Long, senderName: String?) {
        if (!MerchantPreferences(context).soundbox) return
        val from = senderName?.trim()?.takeIf { it.isNotEmpty() }?.let { " from $it" }.orEmpty()
        speak(context, "Transfer of ${spokenNaira(amountMinor)} received$from.")
    }

    /**
     * "Visa payment of 1,500 naira approved." for a card sale; transfer and QR sales say so instead
     * of a scheme. An unknown scheme is simply left out.
     */
    fun buildCardApprovedAnnouncement(amountMinor: Long, txnType: String, scheme: String?): String {
        val kind = when {
            txnType.contains("TRANSFER", ignoreCase = true) -> "Transfer payment"
            txnType.contains("QR", ignoreCase = true) -> "QR payment"
            !scheme.isNullOrBlank() -> "${scheme.trim().lowercase(Locale.US).replaceFirstChar { it.titlecase(Locale.US) }} payment"
            else -> "Card payment"
        }
        return "$kind of ${spokenNaira(amountMinor)} approved."
    }

    /**
     * Payer name from a ledger description such as "Inward transfer from ADA OKEKE | NIP": the text
     * after the last "from ", cut at the first '|', '/' or ','. Null when there is no such part.
     */
    fun extractTransferSender(description: String): String? {
        val idx = description.lastIndexOf("from ", ignoreCase = true)
        if (idx < 0) return null
        return description.substring(idx + 5)
            .takeWhile { it != '|' && it != '/' && it != ',' }
            .trim()
            .takeIf { it.isNotEmpty() }
    }

    fun testVoiceAlert(context: Context) {
        speak(context, "Voice alerts are on. ${buildCardApprovedAnnouncement(150_000L, "PURCHASE", null)}")
    }

    fun speak(context: Context, text: String) {
        if (text.isBlank()) return
        synchronized(lock) {
            val engine = tts
            if (engine != null && ready) {
                engine.speak(text, TextToSpeech.QUEUE_ADD, null, "gwabs_feedback_${System.nanoTime()}")
                return
            }
            pending.addLast(text)
            if (engine == null) {
                tts = TextToSpeech(context.applicationContext) { status -> onInit(status) }
                earlyInitStatus?.let { status ->
                    earlyInitStatus = null
                    onInit(status)
                }
            }
        }
    }

    private fun onInit(status: Int) {
        synchronized(lock) {
            val engine = tts ?: run {
                // The engine reported before its field was set; handle it once it is.
                earlyInitStatus = status
                return
            }
            if (status != TextToSpeech.SUCCESS) {
                // Drop the failed engine so the next announcement tries again.
                engine.shutdown()
                tts = null
                pending.clear()
                return
            }
            engine.language = Locale.UK
            ready = true
            while (pending.isNotEmpty()) {
                engine.speak(pending.removeFirst(), TextToSpeech.QUEUE_ADD, null, "gwabs_feedback_${System.nanoTime()}")
            }
        }
    }

    /** 150050 -> "1,500 naira 50 kobo"; whole amounts leave out the kobo. */
    private fun spokenNaira(amountMinor: Long): String {
        val abs = kotlin.math.abs(amountMinor)
        val naira = String.format(Locale.US, "%,d", abs / 100)
        val kobo = abs % 100
        return if (kobo == 0L) "$naira naira" else "$naira naira $kobo kobo"
    }
}
