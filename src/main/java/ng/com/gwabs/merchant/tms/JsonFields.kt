/*
 * Reads an optional string field of a JSON reply: null when the key is absent or JSON null,
 * otherwise its string value. The clients call it both as an extension and with the object first.
 */
package ng.com.gwabs.merchant.tms

import org.json.JSONObject

internal fun JSONObject.optNullableString(key: String): String? = if (isNull(key)) null else optString(key)

@JvmName("optNullableStringOf")
internal fun optNullableString(obj: JSONObject, key: String): String? = obj.optNullableString(key)
