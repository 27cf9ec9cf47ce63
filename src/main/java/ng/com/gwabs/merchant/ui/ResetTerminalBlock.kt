/*
 * Resets the terminal by delegating directly to the SoftPos SDK.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.softpos.sdk.SoftPos

/** Terminal reset through the SoftPos SDK. */
internal fun resetTerminalBlock() {
    SoftPos.resetTerminal()
}
