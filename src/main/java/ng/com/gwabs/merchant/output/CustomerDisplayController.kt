/*
 * Keeps one presentation window on the first non-default presentation display and reports to the
 * caller whether such a display exists and what it is called. After start() registers a display
 * listener, every display event is handled on the UI thread by re-running the same attach routine.
 * That routine either reuses, replaces or dismisses the current presentation. render() caches the
 * latest snapshot so that a presentation created later is filled with it immediately. stop()
 * undoes start() and dismisses the window.
 */
package ng.com.gwabs.merchant.output

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display

/**
 * Attaches/detaches [GwabsCustomerPresentation] whenever a secondary
 * presentation display is present.
 */
class CustomerDisplayController(
    private val activity: Activity,
    private val onStatusChanged: (externalPresent: Boolean, label: String?) -> Unit,
) {
    /**
     * The cast may yield null, so every displayManager use is null-guarded and the controller then
     * only ever reports "no external display".
     */
    private val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
    private var presentation: GwabsCustomerPresentation? = null
    private var lastSnapshot: CustomerDisplaySnapshot? = null

    /**
     * Every event re-runs the full check whatever displayId changed, so redundant events only
     * rebind the same snapshot.
     */
    private val listener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
            activity.runOnUiThread { attachSecondaryDisplay() }
        }

        override fun onDisplayRemoved(displayId: Int) {
            activity.runOnUiThread { attachSecondaryDisplay() }
        }

        override fun onDisplayChanged(displayId: Int) {
            activity.runOnUiThread { attachSecondaryDisplay() }
        }
    }

    /**
     * The listener reports only later changes, so an attach pass runs once right away to pick up a
     * display already connected.
     */
    fun start() {
        displayManager?.registerDisplayListener(listener, null)
        attachSecondaryDisplay()
    }

    fun stop() {
        displayManager?.unregisterDisplayListener(listener)
        dismissCurrent()
    }

    /**
     * The snapshot is kept even when nothing is attached, so the next successful attach shows it.
     * Bind failures are swallowed.
     */
    fun render(snapshot: CustomerDisplaySnapshot) {
        lastSnapshot = snapshot
        runCatching { presentation?.bind(snapshot) }
    }

    private fun attachSecondaryDisplay() {
        val external = displayManager?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            ?.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
        if (external == null) {
            dismissCurrent()
            onStatusChanged(false, null)
            return
        }
        // When the display has no name, the label falls back to its id, e.g. "Customer Display
        // #2".
        val label = external.name ?: "Customer Display #${external.displayId}"
        onStatusChanged(true, label)
        val existing = presentation
        // The window is reused only if it is still showing on the same display id. Otherwise it is
        // rebuilt.
        if (existing != null && existing.display?.displayId == external.displayId && existing.isShowing) {
            lastSnapshot?.let { snapshot -> runCatching { presentation?.bind(snapshot) } }
            return
        }
        dismissCurrent()
        // presentation is assigned only after show() succeeds, so a failure leaves it null and the
        // next display event retries.
        runCatching {
            val pres = GwabsCustomerPresentation(activity, external)
            pres.show()
            lastSnapshot?.let { pres.bind(it) }
            presentation = pres
        }.onFailure { e ->
            Log.w("CustomerDisplayCtrl", "Could not attach secondary display: ${e.message}")
        }
    }

    private fun dismissCurrent() {
        // The field is cleared even if dismiss() throws, so a broken window is never reused.
        runCatching { presentation?.dismiss() }
        presentation = null
    }
}
