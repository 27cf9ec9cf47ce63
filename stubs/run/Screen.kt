/*
 * Stand-in for the phone's screen and touch under Robolectric: reads the Compose semantics of every
 * window, clicks the node that shows a text or the switch beside it, enters text into a labelled
 * field and lets the main looper run, measuring and laying out Compose as a phone's frame would
 * (Robolectric draws no window, so a LazyColumn would stay unmeasured). Touch goes to the windows on
 * top, down to the first that takes every touch (a dialog, a sheet, a focusable popup or the
 * activity), as on a phone; a disabled node takes none; "TEXT #2" names the second node showing TEXT
 * there; a text further down a lazy list is scrolled to. back() is the back key, to the window on top
 * that takes keys. Used by the runner (AppRunner) and by the UI tests.
 */
package stubs.run

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams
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

    /** Why the last tap, toggle or type did nothing, for the runner to say. */
    var miss = ""
        private set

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

    /** Clicks the clickable node showing [text] (or its nearest clickable parent); false when none or disabled. */
    fun tap(text: String): Boolean {
        val (want, nth) = pick(text)
        val node = seek {
            touchable().filter { n -> n.texts().any { it.trim() == want } }
                .mapNotNull { n -> generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null } }
                .distinctBy { it.id }.getOrNull(nth - 1)
        } ?: return miss("no clickable node shows \"$text\"")
        if (SemanticsProperties.Disabled in node.config) return miss("\"$text\" is disabled")
        node.config[SemanticsActions.OnClick].action?.invoke()
        settle()
        return true
    }

    /** Clicks the first switch after the text [label]; false when none or disabled. */
    fun toggle(label: String): Boolean {
        val (want, nth) = pick(label)
        val node = seek {
            val nodes = touchable()
            nodes.indices.filter { i -> nodes[i].texts().any { it.trim() == want } }.getOrNull(nth - 1)?.let { from ->
                nodes.drop(from).firstOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) != null && SemanticsActions.OnClick in it.config }
            }
        } ?: return miss("no switch beside \"$label\"")
        if (SemanticsProperties.Disabled in node.config) return miss("the switch beside \"$label\" is disabled")
        node.config[SemanticsActions.OnClick].action?.invoke()
        settle()
        return true
    }

    /** Enters [text] into the field labelled [label]; false when none or disabled. */
    fun type(label: String, text: String): Boolean {
        val (want, nth) = pick(label)
        val node = seek {
            touchable().filter { n -> n.config.getOrNull(SemanticsActions.SetText) != null && n.texts().any { it.trim().equals(want, ignoreCase = true) } }
                .getOrNull(nth - 1)
        } ?: return miss("no field labelled \"$label\"")
        if (SemanticsProperties.Disabled in node.config) return miss("the field \"$label\" is disabled")
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        settle()
        return true
    }

    /** The back key, to the window on top that takes keys. */
    fun back() {
        val window = windows().lastOrNull { it.flags() and LayoutParams.FLAG_NOT_FOCUSABLE == 0 } ?: return
        val now = SystemClock.uptimeMillis()
        window.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
        window.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
        settle()
    }

    /**
     * Scrolls the biggest list of the windows that take touch a page "down" or "up", or its lazy
     * lists until [where] shows; whether it moved or shows.
     */
    fun scroll(where: String): Boolean = when (where) {
        "down", "up" -> touchable().filter { SemanticsProperties.VerticalScrollAxisRange in it.config && SemanticsActions.ScrollBy in it.config && it.onScreen() }
            .maxByOrNull { it.boundsInRoot.height }?.let { page(it.id, if (where == "down") 1 else -1) } ?: false
        else -> seek { touchable().firstOrNull { n -> n.texts().any { it.trim() == where.trim() } } } != null
    }

    /** The windows shown on the phone's own screen (not on a customer display), bottom first. */
    fun windows(): List<View> = windowViews().filter { it.isShown && (it.display?.displayId ?: Display.DEFAULT_DISPLAY) == Display.DEFAULT_DISPLAY }

    private fun miss(why: String): Boolean {
        miss = why
        return false
    }

    /** [text] less a trailing " #N", and N (1 without one). */
    private fun pick(text: String): Pair<String, Int> =
        Regex("(.*\\S) #(\\d+)").matchEntire(text.trim())?.let { it.groupValues[1] to it.groupValues[2].toInt() } ?: (text.trim() to 1)

    /**
     * What [find] finds, scrolling the lazy lists of the windows that take touch a page at a time,
     * down to their end and then up to their start, while it finds nothing (their items further on
     * are not composed until scrolled to).
     */
    private fun <T> seek(find: () -> T?): T? {
        find()?.let { return it }
        val lists = touchable().filter { SemanticsActions.ScrollToIndex in it.config && SemanticsProperties.VerticalScrollAxisRange in it.config && it.onScreen() }.map { it.id }
        for (id in lists) for (direction in listOf(1, -1)) {
            var pages = 0
            while (pages++ < 40 && page(id, direction)) find()?.let { return it }
        }
        return null
    }

    /** Scrolls the list [id] a page on in [direction] (1 down, -1 up); whether it moved. */
    private fun page(id: Int, direction: Int): Boolean {
        val list = touchable().firstOrNull { it.id == id } ?: return false
        val at = list.config[SemanticsProperties.VerticalScrollAxisRange].value()
        list.config[SemanticsActions.ScrollBy].action?.invoke(0f, direction * list.boundsInRoot.height * 0.8f)
        settle(400)
        return touchable().firstOrNull { it.id == id }?.config?.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.value() != at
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

    /** The nodes of the windows that take touch, the one on top first: down to the first that takes every touch. */
    private fun touchable(): List<SemanticsNode> {
        val top = windows().filter { it.flags() and LayoutParams.FLAG_NOT_TOUCHABLE == 0 }.reversed()
        val modal = top.indexOfFirst { it.flags() and (LayoutParams.FLAG_NOT_FOCUSABLE or LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0 }
        return (if (modal < 0) top else top.take(modal + 1)).flatMap { composeRoots(it) }.flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    /** Whether [this] shows in its window (not, say, in a closed drawer beside it). */
    private fun SemanticsNode.onScreen(): Boolean {
        val window = generateSequence(this) { it.parent }.last().boundsInRoot
        return boundsInRoot.overlaps(window)
    }

    private fun View.flags(): Int = (layoutParams as? LayoutParams)?.flags ?: 0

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
