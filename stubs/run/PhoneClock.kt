/*
 * The phone's wall clock under Robolectric, for the stand-ins of a run or UI test: the host's time
 * when first read, moved on as Robolectric's SystemClock moves (the runner's settling, `wait`,
 * `minimize`), so the phone and its servers keep one clock, as both keep real time on a phone. The
 * SDK's signed gateway clock and ticket times run on that SystemClock. Robolectric starts its
 * clock again for each test; this one never goes back.
 */
package stubs.run

import android.os.SystemClock

object PhoneClock {
    private var base = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    private var last = 0L

    @Synchronized
    fun nowMs(): Long {
        val elapsed = SystemClock.elapsedRealtime()
        if (elapsed < last) base += last - elapsed
        last = elapsed
        return base + elapsed
    }
}
