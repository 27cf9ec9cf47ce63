/*
 * Immutable holder for terminal identity and settings, with value-based equality and copy().
 */
package ng.com.gwabs.softpos.sdk

public data class TerminalInfo(
    val tenantId: String,
    val merchantId: String,
    val terminalId: String,
    val parametersVersion: String,
    val alwaysPin: Boolean,
)
