/*
 * Reports a nullable string as "none" when null or empty, otherwise "present".
 */
package ng.com.gwabs.softpos.sdk

internal fun presence(value: String?): String = if (value.isNullOrEmpty()) "none" else "present"
