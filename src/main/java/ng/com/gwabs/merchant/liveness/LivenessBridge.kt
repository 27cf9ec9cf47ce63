/*
 * Passes a liveness flow's inputs to GwabsLivenessActivity and its result back through a
 * concurrent map keyed by session id. launch stores the entry, then starts the activity with the
 * id; the getters read the entry; complete removes it and posts the result to the main thread.
 */
package ng.com.gwabs.merchant.liveness

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * In‑process hand‑off between the caller and GwabsLivenessActivity.
 *
 * Each launch is kept in a static registry keyed by a unique session id, so
 * concurrent flows can't collide.
 */
internal object LivenessBridge {

    /**
     * Holds everything one launch needs until complete removes it.
     */
    private data class Pending(
        val config: LivenessConfig,
        val deviceSerial: String,
        val listener: LivenessListener,
    )

    private val pending = ConcurrentHashMap<String, Pending>()
    private val main = Handler(Looper.getMainLooper())

    /** Registers the flow under a new session id and passes that id to GwabsLivenessActivity. */
    fun launch(
        activity: Activity,
        config: LivenessConfig,
        deviceSerial: String,
        listener: LivenessListener,
    ) {
        val sessionId = UUID.randomUUID().toString()
        /**
         * Stored before startActivity, so the session is already registered when the activity
         * looks it up.
         */
        pending[sessionId] = Pending(config, deviceSerial, listener)

        val intent = Intent(activity, GwabsLivenessActivity::class.java)
            .putExtra("ng.com.gwabs.merchant.liveness.SESSION", sessionId)
        activity.startActivity(intent)
    }

    /** Looks up the config registered for a session, or null if unknown. */
    fun getConfig(sessionId: String?): LivenessConfig? = sessionId?.let { pending[it]?.config }

    /**
     * An unknown or null id yields an empty string rather than null.
     */
    fun getDeviceSerial(sessionId: String?): String = sessionId?.let { pending[it]?.deviceSerial }.orEmpty()

    /** Delivers the result back to the merchant's listener on the main thread. */
    fun complete(sessionId: String?, result: LivenessResult) {
        // Removing the entry means only the first completion for a session reaches the listener,
        // and later calls or unknown ids return silently.
        val p = sessionId?.let { pending.remove(it) } ?: return
        main.post { p.listener.onResult(result) }
    }
}
