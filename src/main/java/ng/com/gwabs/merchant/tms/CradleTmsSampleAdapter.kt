package ng.com.gwabs.merchant.tms

import org.json.JSONObject

// ---------------------------------------------------------------------------
// JSON helpers
// ---------------------------------------------------------------------------

/** org.json returns the literal string "null" for JSON null values unless isNull() is checked. */
private fun JSONObject.str(name: String): String = if (isNull(name)) "" else optString(name)

/** Returns true/false only when the field is explicitly a JSON boolean; null otherwise. */
private fun JSONObject.explicitBoolean(name: String): Boolean? = opt(name) as? Boolean

/** True when the field is a JSON number with value 0. */
private fun JSONObject.statesZero(name: String): Boolean = (opt(name) as? Number)?.toInt() == 0
