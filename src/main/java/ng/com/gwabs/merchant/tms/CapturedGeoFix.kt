/*
 * Holds one location fix and renders it as fixed-precision text or as a JSON object.
 */
package ng.com.gwabs.merchant.tms

import java.util.Locale

import org.json.JSONObject

data class CapturedGeoFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Int,
    val mock: Boolean,
    val ageSeconds: Int,
    val provider: String
) {
    /**
     * Locale.US forces a dot separator, so 6.5 formats as 6.500000.
     */
    fun formattedLat(): String = String.format(Locale.US, "%.6f", latitude)
    fun formattedLng(): String = String.format(Locale.US, "%.6f", longitude)

    /**
     * Keys mirror the property names, giving six flat fields.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("latitude", latitude)
        put("longitude", longitude)
        put("accuracyMeters", accuracyMeters)
        put("mock", mock)
        put("ageSeconds", ageSeconds)
        put("provider", provider)
    }
}
