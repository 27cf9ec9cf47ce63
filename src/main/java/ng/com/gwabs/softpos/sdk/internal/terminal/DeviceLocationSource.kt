/*
 * Gathers cached fixes from several location providers without asking for new ones, picks one by
 * recency and accuracy, and returns it as a DeviceLocation. lastKnown checks permissions and gets
 * the LocationManager, then queries each provider in order and drops fixes that lack accuracy. It
 * passes the rest to selectBestFix, then turns the winner into a DeviceLocation with rounded
 * coordinates, an integer accuracy, the mock flag and the fix's age. The class keeps no state
 * between calls; each call reads the providers afresh.
 */
package ng.com.gwabs.softpos.sdk.internal.terminal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock

/**
 * Reads the best cached fix via [LocationManager.getLastKnownLocation] (no active request).
 *
 * Uses only coarse-safe fields (rounded lat/lng, accuracy, age, mock) — no altitude/bearing/speed.
 * Coordinates are rounded (6 dp for precise permission, 3 dp coarse-only) so the location is never
 * disclosed with more precision than the Android permission granted.
 * Returns null when no permission is granted or no usable fix exists.
 */
internal class DeviceLocationSource(private val context: Context) {

    fun lastKnown(): DeviceLocation? {
        // Either location permission qualifies; fine permission allows more precise coordinates.
        val hasFine =
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val hasCoarse =
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        // With neither permission held, no provider is queried at all.
        if (!hasFine && !hasCoarse) return null

        // Not all devices expose a LocationManager. Absent, not crashed.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null

        return try {
            // The fused provider is only queried on API 31+, then the raw providers.
            val providers = buildList {
                // The order matters for ties, because selectBestFix keeps the first of equal
                // scores. On an equal score the fused fix beats GPS, GPS beats network, and
                // network beats passive.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(FUSED_PROVIDER)
                add(LocationManager.GPS_PROVIDER)
                add(LocationManager.NETWORK_PROVIDER)
                add(LocationManager.PASSIVE_PROVIDER)
            }
            // If one provider throws or has no fix, only that provider is dropped. Fixes without
            // accuracy are filtered out because both the precision bonus and accuracyMeters read
            // it.
            providers
                .mapNotNull { provider ->
                    runCatching { lm.getLastKnownLocation(provider) }.getOrNull()
                }
                .filter { it.hasAccuracy() }
                .let(::selectBestFix)
                ?.let { loc ->
                    // isFromMockProvider was superseded by isMock in API 31; use the version-appropriate call.
                    val isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) loc.isMock
                                 else @Suppress("DEPRECATION") loc.isFromMockProvider
                    // Age is measured on the elapsed-realtime clock, so changing the wall clock
                    // does not affect it. Integer division truncates: a fix 90.7 s old gives 90.
                    // The result is clamped to 0..86,400, so a timestamp later than now gives 0.
                    val ageSec = ((SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000_000L)
                        .coerceIn(0L, 86_400L).toInt()
                    // accuracyMeters is truncated toward zero and capped at 100,000, so 12.9 m
                    // becomes 12.
                    DeviceLocation(
                        // Round to a privacy-preserving precision: six decimal places (~11 cm) when fine
                        // permission is held, three decimal places (~111 m) when only coarse is held.
                        latitude = if (hasFine) loc.latitude.roundFine() else loc.latitude.roundCoarse(),
                        longitude = if (hasFine) loc.longitude.roundFine() else loc.longitude.roundCoarse(),
                        accuracyMeters = loc.accuracy.toInt().coerceIn(0, 100_000),
                        mock = isMock,
                        ageSeconds = ageSec,
                    )
                }
        } catch (_: SecurityException) {
            // Permission was revoked between the check above and the provider call — degrade gracefully.
            null
        }
    }

    /**
     * Scores each fix and returns the highest: fixes up to 120 s old score 10000 minus their age,
     * older ones score minus their age, and fixes with accuracy of 70 m or better get a 500 bonus.
     * On equal scores the earlier fix in the list wins.
     */
    private fun selectBestFix(fixes: List<Location>): Location? {
        // An empty list gives null, and the caller's ?.let then makes lastKnown return null.
        if (fixes.isEmpty()) return null
        // The current time is read once, so every fix is scored against the same instant.
        val nowNanos = SystemClock.elapsedRealtimeNanos()
        return fixes.maxByOrNull { loc ->
            val ageSec = ((nowNanos - loc.elapsedRealtimeNanos) / 1_000_000_000L).coerceAtLeast(0L)
            // Example: a fix 30 s old at 100 m scores 9,970, and a fix 200 s old at 10 m scores
            // -200 + 500 = 300, so the fresh one wins. Any fix up to 120 s old beats every older
            // fix. Within that window ages differ by at most 120, which is less than the 500
            // bonus, so an accurate fresh fix always beats an inaccurate fresh one.
            val recencyScore = if (ageSec <= 120L) 10_000L - ageSec else -ageSec
            val precisionBonus = if (loc.accuracy <= 70.0f) 500L else 0L
            recencyScore + precisionBonus
        }
    }

    /**
     * Round to a privacy-preserving precision so no location field carries more precision than the
     * Android permission granted.
     *
     * Fine permission held: six decimal places (~11 cm precision).
     * Coarse-only permission: three decimal places (~111 m precision).
     */
    private fun Double.roundFine(): Double =
        Math.round(this * 1e6) / 1e6

    /**
     * Math.round rounds half up to a Long. For example, 6.524379 × 1000 is 6524.379, which rounds
     * to 6524 and divides back to 6.524.
     */
    private fun Double.roundCoarse(): Double =
        Math.round(this * 1000.0) / 1000.0

    /**
     * FUSED_PROVIDER is passed to getLastKnownLocation the same way as the LocationManager
     * provider constants.
     */
    private companion object {
        /** Name of the fused location provider, available on API 31+. */
        const val FUSED_PROVIDER = "fused"
    }
}
