/*
 * Stands in for a customer-facing second screen (the display of a dual-screen POS or one on
 * HDMI), for runs and tests here: plug() adds an external display (a presentation display)
 * through Robolectric's ShadowDisplayManager, which tells the registered display listeners;
 * unplug() removes it.
 */
package stubs.device

import android.view.Display
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLooper

object CustomerDisplay {
    private var displayId: Int? = null

    /** Adds the second display (800x480 landscape) if none is plugged; its display id. */
    fun plug(): Int {
        val id = displayId ?: ShadowDisplayManager.addDisplay("w800dp-h480dp-land-mdpi", Display.TYPE_EXTERNAL)
        displayId = id
        ShadowLooper.idleMainLooper()
        return id
    }

    fun unplug() {
        displayId?.let { ShadowDisplayManager.removeDisplay(it) }
        displayId = null
        ShadowLooper.idleMainLooper()
    }
}
