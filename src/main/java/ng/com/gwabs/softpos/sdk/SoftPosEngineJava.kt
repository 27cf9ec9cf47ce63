/*
 * Exposes SoftPosEngine.readCard to Java as a static call, forwarding the activity, request and
 * listener unchanged.
 */
package ng.com.gwabs.softpos.sdk

import android.app.Activity

/** Java-friendly wrapper around the Kotlin object API. */
object SoftPosEngineJava {
    @JvmStatic
    fun readCard(
        activity: Activity,
        request: CardReadRequest,
        listener: CardReadListener,
    ): Unit = SoftPosEngine.readCard(activity, request, listener)
}
