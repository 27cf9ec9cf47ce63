/*
 * Returns milliseconds since boot, counting deep sleep, through a plain function-typed singleton.
 */
package ng.com.gwabs.softpos.sdk

import android.os.SystemClock

/** Monotonic ms clock, immune to wall-clock changes. */
internal object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
