/*
 * Hardens a host window: touches are dropped while the window is covered, FLAG_SECURE blocks
 * capture, and on Android S and later other apps' overlay windows are hidden.
 */
package ng.com.gwabs.softpos.pinpad

import android.os.Build
import android.view.Window
import android.view.WindowManager

/** Hardens the window hosting PIN entry against overlays and screen capture. */
object PinPadWindowGuard {
    fun protect(window: Window) {
        window.decorView.filterTouchesWhenObscured = true
        // Block screenshots, screen recording and recents snapshots.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setHideOverlayWindows(true)
        }
    }
}
