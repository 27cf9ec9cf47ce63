package ng.com.gwabs.softpos.sdk

import kotlinx.coroutines.CoroutineScope
import ng.com.gwabs.softpos.security.AttestationClient

/** Prepares [attestationClient] inside a coroutine. */
internal fun attestationPrepareBlock(attestationClient: AttestationClient): suspend CoroutineScope.() -> Unit = {
    attestationClient.prepare()
}
