/*
 * Draws a 3-by-4 keypad and turns each completed tap into a digit, an erase or a submit. The ten
 * digit keys are shuffled with SecureRandom, while erase and OK keep fixed cells. Every touch
 * passes first through onFilterTouchEventForSecurity, which wipes the entry and calls onObscured
 * when the window is covered. Only uncovered touches reach onTouchEvent. Digits live in one reused
 * byte buffer with a counter. Submit copies the used part, wipes the buffer and gives the copy to
 * the listener. Reset, detach and obscured touches wipe the buffer too.
 */
package ng.com.gwabs.softpos.pinpad

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.security.SecureRandom

/**
 * Secure PIN entry keypad.
 *
 * Correctness + security rules (Android):
 * - [onFilterTouchEventForSecurity] MUST reject obscured touches (overlay attack). We drop the event AND
 *   wipe in-progress digits on any obscured touch.
 * - While focused/visible, the host window should be protected with [PinPadWindowGuard.protect]
 *   to prevent screen capture / recents snapshots.
 * - Digit layout is RANDOMIZED per PIN screen (and can be reshuffled) so coordinate replay is useless.
 * - Digits are accumulated into a [ByteArray], NEVER a String, and zeroized after final use.
 * - No logging of touch coordinates or keystrokes, ever.
 * - Accessibility is DISABLED for digits - a screen reader would expose the PIN to other apps.
 * - No autofill, no copy/paste, no IME, no keyboard, no last-PIN hints.
 *
 * This view never touches keys. On OK it hands the finished [ByteArray] of digits to
 * [Listener.onPinEntered].
 */
class SecurePinPadView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Every callback is invoked synchronously from the view's own touch handling or wipe.
     * onLengthChanged has an empty default, so a host without an indicator need not override it.
     */
    interface Listener {
        /** Called once digits are entered. [pinDigits] is a transient buffer - copy what you need
         * and let the view zeroize its own copy. Encrypt immediately; never persist. */
        fun onPinEntered(pinDigits: ByteArray)
        fun onPinCancelled()
        /** The view detected an obscured touch (possible overlay attack); digits were wiped. */
        fun onObscured()
        /** Opaque cell count for the entry indicator. Must not disclose digit values. */
        fun onLengthChanged(length: Int) {}
    }

    /**
     * May be null. In that case submit only discards the digits, and the length and obscured
     * notifications are skipped.
     */
    var listener: Listener? = null

    /**
     * When true, reshuffle the key grid after every accepted digit. Defaults off.
     */
    var reshufflePerDigit: Boolean = false

    private val random = SecureRandom()
    // Digits ONLY - never a String/CharSequence, we want zeroizable storage.
    private val digits = ByteArray(MAX_DIGITS)
    /**
     * Number of valid leading bytes in digits, from 0 to MAX_DIGITS. Backspace and wipe keep every
     * byte at or past count at zero.
     */
    private var count = 0

    /**
     * 12 cells in display order: cell 9 is backspace, cell 11 is OK, the rest hold shuffled digits.
     * -1 == backspace, -2 == OK.
     */
    private val layout = IntArray(CELLS)

    /**
     * Reused by onDraw for every cell, so drawing allocates no rectangle per frame.
     */
    private val cellRect = RectF()

    // Digits and control actions are visually equal until colors are injected.
    private var digitBackground: Int = Color.rgb(40, 44, 52)
    private var digitForeground: Int = Color.WHITE
    /**
     * Action colours start as copies of the digit colours. A later setKeyColors call does not
     * change them, only setActionColors does.
     */
    private var confirmBackground: Int = digitBackground
    private var confirmForeground: Int = digitForeground
    private var eraseBackground: Int = digitBackground
    private var eraseForeground: Int = digitForeground

    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The colour set here is overwritten per cell in onDraw. Only the centre alignment persists,
     * and drawText relies on it to centre labels on cellRect.centerX.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }

    init {
        // Obscured-touch filtering is the platform input-hardening hook for PIN entry.
        filterTouchesWhenObscured = true
        // Digit geometry changes every screen and is deliberately opaque to accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        // Opts this view out of saved instance state.
        isSaveEnabled = false
        // Gives the grid a random layout before the first draw or touch.
        shuffle()
    }

    /** Inject brand colors for the digit keys. */
    fun setKeyColors(background: Int, foreground: Int) {
        digitBackground = background
        digitForeground = foreground
        // Only repaints. The layout and the entered digits are unchanged.
        invalidate()
    }

    /** Inject OK/erase colors without hard-coding theme values into the PIN view. */
    fun setActionColors(confirm: Int, onConfirm: Int, erase: Int, onErase: Int) {
        confirmBackground = confirm
        confirmForeground = onConfirm
        eraseBackground = erase
        eraseForeground = onErase
        invalidate()
    }

    /** Clear entry and new random geometry before a terminal starts another PIN attempt. */
    fun reset() {
        // wipe reports length 0 to the listener, shuffle picks a new layout, and invalidate
        // repaints with it.
        wipe()
        shuffle()
        invalidate()
    }

    /** Fisher-Yates over 0..9 using SecureRandom; backspace (b) and OK (o) fixed positions. */
    private fun shuffle() {
        val d = IntArray(10) { it }
        // Each step swaps position i with a random j in 0..i, so every ordering of the ten digits
        // is equally likely. At i = 0 the swap is with itself.
        for (i in d.size - 1 downTo 0) {
            val j = random.nextInt(i + 1)
            val t = d[i]; d[i] = d[j]; d[j] = t
        }
        // k walks the shuffled digits in order: cells 0 to 8 take d[0] to d[8] and cell 10 takes
        // d[9], so each digit appears exactly once.
        var k = 0
        for (cell in 0 until CELLS) {
            layout[cell] = when (cell) {
                BACKSPACE_CELL -> KEY_BACKSPACE
                OK_CELL -> KEY_OK
                else -> d[k++]
            }
        }
    }

    /** Zeroize and reset. Called on obscured touch, reset, detach, and submit. */
    private fun wipe() {
        // Overwrites every slot, not just the first count, so the whole buffer is zero afterwards.
        digits.fill(0)
        count = 0
        // Notifies even when count was already 0, so the indicator is cleared on every wipe path.
        listener?.onLengthChanged(0)
    }

    /**
     * SECURITY: the ONLY gate for obscured touches. If we don't reject here, an overlay tapping "through"
     * us could read global coordinates and reconstruct the PIN. This is NON-NEGOTIABLE.
     */
    override fun onFilterTouchEventForSecurity(event: MotionEvent): Boolean {
        val obscured = MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED
        // Either flag alone marks the touch as covered. The check runs for each event of a
        // gesture, so a covered swipe can wipe and call onObscured several times.
        if ((event.flags and obscured) != 0) {
            wipe()
            listener?.onObscured()
            return false  // drop the touch - do NOT deliver to onTouchEvent
        }
        // Uncovered touches go to the platform check, which still applies
        // filterTouchesWhenObscured.
        return super.onFilterTouchEventForSecurity(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only act on a COMPLETED, in-bounds tap (ACTION_UP). A full tap = DOWN then UP, so this
        // registers one digit per tap (ACTION_DOWN would double-register). We still read only the
        // local/relative position; coordinates are never logged or stored.
        if (event.actionMasked != MotionEvent.ACTION_UP) return true
        // Ignore an UP outside the bounds: a press inside then slide out must not emit a digit.
        if (event.x !in 0f..<width.toFloat() || event.y !in 0f..<height.toFloat()) return true
        // With width 300 and height 400 each cell is 100 by 100, so a tap at (250, 350) gives col
        // 2, row 3 and index 11, the OK cell. coerceIn keeps rounding at the edges inside the
        // grid.
        val col = (event.x / (width / COLS.toFloat())).toInt().coerceIn(0, COLS - 1)
        val row = (event.y / (height / ROWS.toFloat())).toInt().coerceIn(0, ROWS - 1)
        when (val key = layout[row * COLS + col]) {
            KEY_OK -> submit()
            KEY_BACKSPACE -> {
                // Erasing also zeroes the freed byte. At count 0 it only reports length 0 again.
                if (count > 0) { count--; digits[count] = 0 }
                listener?.onLengthChanged(count)
            }
            else -> if (count < MAX_DIGITS) {
                // key is 0 to 9 here, since both sentinels are handled above.
                digits[count++] = key.toByte()
                listener?.onLengthChanged(count)
                // Optional hardening: the keypad geometry changes after every accepted digit, so an
                // attacker cannot replay a PIN by recording one layout.
                if (reshufflePerDigit) { shuffle(); invalidate() }
            }
        }
        // Returning true for every action, including DOWN, keeps the rest of the gesture coming to
        // this view up to ACTION_UP.
        return true
    }

    private fun submit() {
        // With fewer than four digits, OK does nothing and the digits stay, so the user can keep
        // typing.
        if (count < MIN_DIGITS) return
        val l = listener
        // With no listener there is nowhere to send the PIN, so the entry is discarded.
        if (l == null) { wipe(); return }
        // For example, six digits give a six-byte copy, with none of the unused buffer bytes.
        val out = digits.copyOf(count)
        // Wipe the view's own buffer BEFORE handing off, then hand the copy. The caller is expected to
        // consume-and-zeroize the copy; it is only zeroized here if the listener throws.
        wipe()
        try {
            l.onPinEntered(out)
        } catch (failure: Throwable) {
            out.fill(0)
            // Rethrown after zeroing, so the host still sees the failure.
            throw failure
        }
    }

    /**
     * Leaving the window clears the digits and reports length 0 to any listener still attached.
     */
    override fun onDetachedFromWindow() { wipe(); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        val cellW = width / COLS.toFloat()
        val cellH = height / ROWS.toFloat()
        // With 100-by-100 cells the gap is 6 pixels per side and the corner radius is 12.
        val pad = minOf(cellW, cellH) * 0.06f
        // Size text to the cell ONCE, not per cell per frame.
        textPaint.textSize = cellH * 0.38f
        for (cell in 0 until CELLS) {
            val col = cell % COLS
            val row = cell / COLS
            // Cells run in row-major order, the same row * COLS + col indexing that onTouchEvent
            // uses, so the drawn key matches the tapped key.
            cellRect.set(col * cellW + pad, row * cellH + pad, (col + 1) * cellW - pad, (row + 1) * cellH - pad)
            val key = layout[cell]
            keyPaint.color = when (key) {
                KEY_OK -> confirmBackground
                KEY_BACKSPACE -> eraseBackground
                else -> digitBackground
            }
            textPaint.color = when (key) {
                KEY_OK -> confirmForeground
                KEY_BACKSPACE -> eraseForeground
                else -> digitForeground
            }
            canvas.drawRoundRect(cellRect, pad * 2f, pad * 2f, keyPaint)
            // A digit 7 plus the code of '0' gives code 55, the character '7'.
            val label = when (key) {
                KEY_OK -> "OK"
                KEY_BACKSPACE -> "⌫"
                else -> (key + '0'.code).toChar().toString()  // 'text' only - digits are never Strings
            }
            // ascent is negative, so subtracting half of descent plus ascent lowers the baseline
            // and centres the glyph vertically in the cell.
            val y = cellRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(label, cellRect.centerX(), y, textPaint)
        }
    }

    // These sentinels are internally private.
    private companion object {
        /**
         * Twelve cells minus the two fixed action cells leave exactly ten digit cells. The grid
         * size, BACKSPACE_CELL, OK_CELL and the ten-digit shuffle must change together.
         */
        const val COLS = 3
        const val ROWS = 4
        const val CELLS = COLS * ROWS
        /**
         * Sizes the digit buffer and caps how many digits a PIN can have.
         */
        const val MAX_DIGITS = 12
        const val MIN_DIGITS = 4
        const val KEY_BACKSPACE = -1
        const val KEY_OK = -2
        const val BACKSPACE_CELL = 9   // 4th row, col 0
        const val OK_CELL = 11         // 4th row, col 2
    }
}
