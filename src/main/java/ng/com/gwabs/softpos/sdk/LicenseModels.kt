/*
 * Shared key-format rule that LicenseConfig checks against the trimmed key.
 */
package ng.com.gwabs.softpos.sdk

internal val LICENSE_KEY_FORMAT = Regex("^[A-Za-z0-9._-]{16,128}$")
