/*
 * The PIN screen of both card flows: a SecurePinPadView in a window hardened by
 * PinPadWindowGuard, titled from the session's theme, with the amount and the seconds left.
 * Entered digits go to pinBridge under the session id the intent carries; back, a closed screen
 * or an ended wait complete it with no PIN.
 */
package ng.com.gwabs.softpos.sdk.internal.pin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import ng.com.gwabs.softpos.kernel.util.Bytes
import ng.com.gwabs.softpos.pinpad.PinPadWindowGuard
import ng.com.gwabs.softpos.pinpad.SecurePinPadView
import ng.com.gwabs.softpos.sdk.R
import ng.com.gwabs.softpos.sdk.internal.TransactionOrchestrator

/**
 * Every exit path (digits, cancel, back, timer end, closed screen) goes through done or onDestroy,
 * so pinBridge.complete runs at most once for this instance and the waiting worker is always
 * answered.
 */
class SecurePinActivity : Activity(), SecurePinPadView.Listener {

    private lateinit var sessionId: String
    /**
     * Set once the wait has been answered, or found already gone. Later callbacks and onDestroy
     * check it so they do not complete the session a second time.
     */
    private var completed = false
    private var timer: CountDownTimer? = null
    private lateinit var lengthView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PinPadWindowGuard.protect(window)
        // pinBridge keys its waits by random UUID strings, which are never empty. A missing extra
        // therefore finds no theme and takes the early exit below.
        sessionId = intent.getStringExtra(EXTRA_SESSION_ID).orEmpty()
        val theme = pinBridge.theme(sessionId)
        // No theme means the wait already ended (timeout, cancel or an earlier answer), so there
        // is nothing left to deliver. completed is set so onDestroy skips complete.
        if (theme == null) {
            completed = true
            finish()
            return
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(theme.backgroundColor)
        }
        // Each label is appended to root as it is built, so the order of the calls below is the
        // order on screen.
        fun label(text: CharSequence, size: Float) = TextView(this).apply {
            this.text = text
            textSize = size
            gravity = Gravity.CENTER
            setTextColor(theme.textColor)
            root.addView(this)
        }
        label(theme.pinTitleCopy, 22f)
        label(intent.getStringExtra(EXTRA_AMOUNT).orEmpty(), 28f)
        label(getString(R.string.softpos_pin_prompt), 16f)
        // Shows only one bullet per entered digit, never the digits themselves.
        lengthView = label("", 24f)
        val secondsView = label("", 14f)
        val pad = SecurePinPadView(this).also { it.listener = this }
        root.addView(pad, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // Runs for the same PIN_TIMEOUT_S the worker uses and ticks each second. For example,
        // 29,400 ms left shows 29 through integer division. onFinish answers with no PIN.
        timer = object : CountDownTimer(TransactionOrchestrator.PIN_TIMEOUT_S * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                secondsView.text = getString(R.string.softpos_seconds_left, millisUntilFinished / 1000)
            }
            override fun onFinish() = done(null)
        }.start()
    }

    /**
     * pinBridge.complete copies the digits before this wipe, so the worker's copy survives while
     * the pad's array is cleared.
     */
    override fun onPinEntered(pinDigits: ByteArray) {
        done(pinDigits)
        Bytes.wipe(pinDigits)
    }

    override fun onPinCancelled() = done(null)

    /** The pad already wiped the digits; the entry starts again. */
    override fun onObscured() {
        lengthView.text = ""
    }

    override fun onLengthChanged(length: Int) {
        lengthView.text = "\u2022".repeat(length)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = done(null)

    /**
     * A configuration change rebuilds the activity with the same intent while the wait stays open,
     * so only a real close without an answer completes it with null.
     */
    override fun onDestroy() {
        timer?.cancel()
        if (!completed && !isChangingConfigurations) pinBridge.complete(sessionId, null)
        super.onDestroy()
    }

    /**
     * The first call wins. Later pad or timer events after finish() are ignored.
     */
    private fun done(pin: ByteArray?) {
        if (completed) return
        completed = true
        pinBridge.complete(sessionId, pin)
        finish()
    }

    companion object {
        private const val EXTRA_SESSION_ID = "ng.com.gwabs.softpos.sdk.pin.SESSION_ID"
        private const val EXTRA_AMOUNT = "ng.com.gwabs.softpos.sdk.pin.AMOUNT"

        /**
         * The session id in the intent is the screen's only link back to the worker's wait.
         */
        fun intent(ctx: Context, amountLabel: String, sessionId: String): Intent =
            Intent(ctx, SecurePinActivity::class.java)
                .putExtra(EXTRA_AMOUNT, amountLabel)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
}
