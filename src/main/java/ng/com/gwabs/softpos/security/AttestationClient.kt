/*
 * Wraps the Play Integrity API's callback tasks in suspend functions that return integrity tokens
 * bound to a caller-supplied request hash. A standard token provider is prepared once against the
 * cloud project number and cached. integrityToken() reuses it, preparing one on demand when none
 * is cached. Failures from either step surface as AttestationException carrying the underlying
 * cause.
 */
package ng.com.gwabs.softpos.security

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class AttestationClient(context: Context, private val cloudProjectNumber: Long) {

    private val manager: StandardIntegrityManager =
        IntegrityManagerFactory.createStandard(context.applicationContext)
    // The prepared provider is kept and reused for every request; it is prepared lazily on
    // first use if prepare() has not been called yet.
    @Volatile private var provider: StandardIntegrityTokenProvider? = null

    suspend fun prepare() {
        // The coroutine suspends until the prepare task finishes; the field is assigned only on
        // success, so a failed prepare leaves any earlier provider in place.
        provider = suspendCancellableCoroutine { cont ->
            val request = PrepareIntegrityTokenRequest.builder()
                .setCloudProjectNumber(cloudProjectNumber)
                .build()
            manager.prepareIntegrityToken(request)
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resumeWithException(AttestationException("prepare failed", it)) }
        }
    }

    suspend fun integrityToken(requestHash: String): String {
        // On a first call with nothing cached, prepare() runs and its stored result is read back;
        // a prepare failure propagates from here unchanged.
        val p = provider ?: run { prepare(); checkNotNull(provider) }
        return suspendCancellableCoroutine { cont ->
            val request = StandardIntegrityTokenRequest.builder()
                .setRequestHash(requestHash)
                .build()
            // The hash ties the token to one request, and the token string from a successful
            // response is returned without change.
            p.request(request)
                .addOnSuccessListener { cont.resume(it.token()) }
                .addOnFailureListener { cont.resumeWithException(AttestationException("token request failed", it)) }
        }
    }
}
