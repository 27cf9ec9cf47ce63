package ng.com.gwabs.softpos.sdk

/**
 * Result of a key injection.
 * Never contains raw secrets; only IDs and public checks (e.g., KCV).
 */
data class KeyInjectionResult(
    val keyId: String,
    val kcvHex: String?,
    val scheme: String,
)
