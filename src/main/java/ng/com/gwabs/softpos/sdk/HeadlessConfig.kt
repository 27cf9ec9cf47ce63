/*
 * Gathers headless settings with a default for every parameter, and @JvmOverloads gives Java
 * callers constructors that leave out trailing arguments.
 */
package ng.com.gwabs.softpos.sdk

data class HeadlessConfig @JvmOverloads constructor(
    val environment: Environment = Environment.SANDBOX,
    val customSerialOverride: String? = null,
    val expectedApkSignatureSha256Hex: Set<String> = emptySet(),
    val allowedAccessibilityPackages: Set<String> = emptySet(),
    val theme: SoftPosTheme = SoftPosTheme(),
    /**
     * ISO-DEP timeout in milliseconds; must be within 100..60000. Defaults to 2500.
     */
    val isoDepTimeoutMs: Int = 2500,
    val attestationTicketProvider: (() -> String)? = null,
    val license: LicenseConfig? = null,
) {
    init {
        // Construction throws IllegalArgumentException outside the inclusive range, so 100 and
        // 60000 pass but 99 or 60001 fail.
        require(isoDepTimeoutMs in 100..60_000) { "isoDepTimeoutMs must be 100..60000" }
    }
}
