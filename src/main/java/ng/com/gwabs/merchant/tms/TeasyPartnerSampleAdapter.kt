/*
 * Private JSONObject helpers that normalise loosely typed fields, treating a missing key and JSON
 * null alike.
 */
package ng.com.gwabs.merchant.tms

import org.json.JSONObject

/**
 * Gives the trimmed text, or empty when the key is missing or null.
 */
private fun JSONObject.str(key: String): String =
    if (has(key) && !isNull(key)) optString(key, "").trim() else ""

/**
 * Reads [key] as an explicit boolean: a JSON boolean, a number (non-zero is true) or one of the
 * strings "true"/"false"/"1"/"0"; anything else, or a missing/null value, gives null.
 */
private fun JSONObject.explicitBoolean(key: String): Boolean? {
    if (!has(key) || isNull(key)) return null
    val raw = opt(key)
    // Numbers go through toInt first, so 0.5 reads as false.
    return when (raw) {
        is Boolean -> raw
        is Number -> raw.toInt() != 0
        is String -> when (raw.trim().lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> null
        }
        else -> null
    }
}
