/*
 * Shows a customer-facing screen on a secondary display as a Presentation, building a vertical
 * stack of text views in code instead of inflating a layout. onCreate must run first, because it
 * creates every view and sets the content. bind then fills those views from a
 * CustomerDisplaySnapshot. It picks badge and amount colours from the accent kind and shows the
 * transfer card only when an account number is present.
 */
package ng.com.gwabs.merchant.output

import android.app.Presentation
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/** Customer-facing display, built programmatically without layout inflation. */
class GwabsCustomerPresentation(outerContext: Context, display: Display) :
    Presentation(outerContext, display) {

    /**
     * These views are assigned only in onCreate, so touching them earlier throws; bind checks
     * headlineView before using any of them.
     */
    private lateinit var rootLayout: LinearLayout
    private lateinit var badgeView: TextView
    private lateinit var merchantView: TextView
    private lateinit var headlineView: TextView
    private lateinit var amountView: TextView
    private lateinit var sublineView: TextView
    private lateinit var transferCard: LinearLayout
    private lateinit var transferBankView: TextView
    private lateinit var transferAccountView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE treats the window content as secure, so the system keeps it out of
        // screenshots and off non-secure displays.
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val dp = context.resources.displayMetrics.density

        // Converts dp to pixels and truncates toward zero; with a density of 2.75, px(24) gives
        // 66.
        fun px(v: Int): Int = (v * dp).toInt()

        rootLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#0B1120"))
            setPadding(px(24), px(20), px(24), px(20))
        }

        badgeView = TextView(context).apply {
            setTextColor(Color.parseColor("#E0F2FE"))
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(px(14), px(6), px(14), px(6))
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                // A radius of 99dp is far larger than half the badge height, so both ends are
                // drawn as full semicircles and the badge becomes a pill.
                cornerRadius = px(99).toFloat()
                setColor(Color.parseColor("#1E3A8A"))
            }
        }

        merchantView = TextView(context).apply {
            setTextColor(Color.parseColor("#94A3B8"))
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(0, px(12), 0, px(4))
        }

        headlineView = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(0, px(4), 0, px(8))
        }

        amountView = TextView(context).apply {
            setTextColor(Color.parseColor("#34D399"))
            textSize = 38f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(0, px(4), 0, px(8))
        }

        sublineView = TextView(context).apply {
            setTextColor(Color.parseColor("#CBD5E1"))
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, px(4), 0, px(12))
        }

        // Holds the bank name and account number, and starts hidden; only bind makes it visible.
        transferCard = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(px(18), px(12), px(18), px(12))
            visibility = View.GONE
            background = GradientDrawable().apply {
                cornerRadius = px(14).toFloat()
                setColor(Color.parseColor("#111C33"))
                setStroke(px(1), Color.parseColor("#334155"))
            }
        }

        transferBankView = TextView(context).apply {
            setTextColor(Color.parseColor("#93C5FD"))
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }

        transferAccountView = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 26f
            typeface = Typeface.MONOSPACE
            gravity = Gravity.CENTER
            setPadding(0, px(4), 0, 0)
        }

        transferCard.addView(transferBankView)
        transferCard.addView(transferAccountView)

        // The order of addView sets the top-to-bottom order, so the transfer card sits between the
        // amount and the subline.
        rootLayout.addView(badgeView)
        rootLayout.addView(merchantView)
        rootLayout.addView(headlineView)
        rootLayout.addView(amountView)
        rootLayout.addView(transferCard)
        rootLayout.addView(sublineView)

        setContentView(rootLayout)
    }

    fun bind(snapshot: CustomerDisplaySnapshot) {
        // Returns without doing anything if bind runs before onCreate, so a snapshot pushed early
        // is dropped rather than crashing.
        if (!::headlineView.isInitialized) return
        val dp = context.resources.displayMetrics.density

        val badgeColor = when (snapshot.accentKind) {
            CustomerDisplayAccent.IDLE -> Color.parseColor("#1E293B")
            CustomerDisplayAccent.PROMPT -> Color.parseColor("#1E3A8A")
            CustomerDisplayAccent.PROCESSING -> Color.parseColor("#1D4ED8")
            CustomerDisplayAccent.APPROVED -> Color.parseColor("#065F46")
            CustomerDisplayAccent.DECLINED -> Color.parseColor("#7F1D1D")
        }

        // Only APPROVED and DECLINED tint the amount; every other accent resets it to white, so a
        // colour from an earlier result does not carry over.
        val amountColor = when (snapshot.accentKind) {
            CustomerDisplayAccent.APPROVED -> Color.parseColor("#34D399")
            CustomerDisplayAccent.DECLINED -> Color.parseColor("#FCA5A5")
            else -> Color.WHITE
        }

        // Builds a new drawable on every bind. 99f * dp matches px(99) from onCreate but skips the
        // truncation.
        badgeView.background = GradientDrawable().apply {
            cornerRadius = 99f * dp
            setColor(badgeColor)
        }

        // A modeLabel of "card" gives the badge text "GWABS SOFTPOS  ·  CARD".
        badgeView.text = "GWABS SOFTPOS  ·  ${snapshot.modeLabel.uppercase()}"
        merchantView.text = snapshot.merchantName
        headlineView.text = snapshot.headline
        amountView.setTextColor(amountColor)
        amountView.text = snapshot.amountFormatted
        sublineView.text = snapshot.subline

        val account = snapshot.transferAccountNumber
        // A null, empty or whitespace-only account hides the card. Its text views keep their
        // earlier values, which stay out of sight until a later bind shows the card again.
        if (account.isNullOrBlank()) {
            transferCard.visibility = View.GONE
        } else {
            transferCard.visibility = View.VISIBLE
            // Falls back to the fixed label when no bank name is given, so the card never shows an
            // empty bank line.
            transferBankView.text = snapshot.transferBankName ?: "Settlement Bank"
            transferAccountView.text = snapshot.transferAccountNumber
        }
    }
}
