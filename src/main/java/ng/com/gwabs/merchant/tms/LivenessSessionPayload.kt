/*
 * Holds a liveness session's id, token, challenge list, flash colour and optional expiry.
 */
package ng.com.gwabs.merchant.tms

data class LivenessSessionPayload(
    val sessionId: String,
    val sessionToken: String,
    val challenges: List<String>,
    val flashColor: String,
    val expiresAt: String? = null,
)
