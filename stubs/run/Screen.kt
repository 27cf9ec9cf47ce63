/*
 * Stand-in for the phone's screen and touch under Robolectric: reads the Compose semantics of every
 * window, clicks the node that shows a text or the switch beside it, enters text into a labelled
 * field and lets the main looper run, measuring and laying out Compose as a phone's frame would
 * (Robolectric draws no window, so a LazyColumn would stay unmeasured). Used by the runner
 * (AppRunner) and by the UI tests.
 */
package stubs.run

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

object Screen {

    /** Lets the main looper and the app's background work run for about [ms] milliseconds. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        windowViews().flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Settles until [text] shows or [ms] pass; whether it shows. */
    fun waitFor(text: String, ms: Long = 10_000): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (texts().any { it.contains(text) }) return true
            settle(100)
        }
        return false
    }

    /** The texts on screen, in every window, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }.filter { it.isNotBlank() }

    /**
     * Clicks the clickable node showing [text] (or its nearest clickable parent), in the topmost
     * window that has one (a sheet or dialog covers the screen beneath it); false when none.
     */
    fun tap(text: String): Boolean {
        val action = windowViews().reversed().asSequence().map { w -> composeRoots(w).flatMap { all(it.semanticsOwner.rootSemanticsNode) } }
            .firstNotNullOfOrNull { nodes ->
                nodes.filter { n -> n.texts().any { it.trim() == text.trim() } }
                    .firstNotNullOfOrNull { n -> generateSequence(n) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnClick)?.action } }
            }
            ?: return false
        action()
        settle()
        return true
    }

    /** Clicks the first switch after the text [label]; false when none. */
    fun toggle(label: String): Boolean {
        val nodes = nodes()
        val from = nodes.indexOfFirst { n -> n.texts().any { it.trim() == label.trim() } }.takeIf { it >= 0 } ?: return false
        val action = nodes.drop(from).firstOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            ?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: return false
        action()
        settle()
        return true
    }

    /** Enters [text] into the field labelled [label]; false when none. */
    fun type(label: String, text: String): Boolean {
        val action = nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null && n.texts().any { it.trim().equals(label.trim(), ignoreCase = true) }
        }?.config?.getOrNull(SemanticsActions.SetText)?.action ?: return false
        action(AnnotatedString(text))
        settle()
        return true
    }

    /**
     * The texts a View-based window shows under [root], in tree order: each TextView's text, other
     * views' content descriptions, the labels a custom view draws itself (a PIN pad's keys), and
     * the Compose texts inside it.
     */
    fun viewTexts(root: View): List<String> = shownViews(root).flatMap { v ->
        when {
            v is TextView -> listOf(v.text.toString())
            v is ViewRootForTest -> all(v.semanticsOwner.rootSemanticsNode).flatMap { it.texts() }
            else -> listOfNotNull(v.contentDescription?.toString()) + drawnTexts(v).map { it.first }
        }
    }.filter { it.isNotBlank() }

    /**
     * Taps what shows [text] under [root]: the clickable view (or its nearest clickable parent)
     * whose text or description it is, else the spot where a custom view draws it (a down and an
     * up there, as a finger); false when none.
     */
    fun tapView(root: View, text: String): Boolean {
        val views = shownViews(root)
        views.firstOrNull { v -> ((v as? TextView)?.text ?: v.contentDescription)?.toString()?.trim() == text.trim() }
            ?.let { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable } }
            ?.let { it.performClick(); settle(); return true }
        for (v in views) {
            val spot = drawnTexts(v).firstOrNull { it.first.trim() == text.trim() }?.second ?: continue
            val now = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                MotionEvent.obtain(now, now, action, spot.x, spot.y, 0).also { v.dispatchTouchEvent(it); it.recycle() }
            }
            settle()
            return true
        }
        return false
    }

    private fun shownViews(root: View): List<View> = if (!root.isShown) emptyList() else
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shownViews(g.getChildAt(it)) } }.orEmpty())

    /** The texts a custom (leaf, non-TextView) view draws itself, each with the spot, in its own coordinates. */
    private fun drawnTexts(view: View): List<Pair<String, PointF>> {
        if (view is ViewGroup || view is TextView || view.width <= 0 || view.height <= 0) return emptyList()
        val found = mutableListOf<Pair<String, PointF>>()
        val canvas = object : Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                // x is where the text starts, centres or ends (the Paint's alignment); y its baseline
                val width = paint.measureText(text)
                val cx = when (paint.textAlign) { Paint.Align.LEFT -> x + width / 2; Paint.Align.RIGHT -> x - width / 2; else -> x }
                found += text to PointF(cx, y - paint.textSize / 3)
                super.drawText(text, x, y, paint)
            }
        }
        view.draw(canvas)
        return found
    }

    private fun nodes(): List<SemanticsNode> = windowViews().flatMap { composeRoots(it) }
        .flatMap { all(it.semanticsOwner.rootSemanticsNode) }

    @Suppress("UNCHECKED_CAST")
    private fun windowViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(instance) as List<View>).toList()
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
}
