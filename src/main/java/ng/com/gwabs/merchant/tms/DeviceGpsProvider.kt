/*
 * Gets one device location fix and measures distances between coordinates. captureFreshFix checks
 * permissions, then builds a provider list from the API level and the granted permissions. If the
 * best cached fix is recent and precise, it returns that fix at once. Otherwise, on API 30 and
 * later, it asks each enabled non-passive provider in turn for a live fix, waiting a bounded time
 * on a latch that a callback on the shared executor releases. If no live fix arrives, it falls
 * back to the best-scored cached fix, and every result is converted through toCapturedFix.
 */
package ng.com.gwabs.merchant.tms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

object DeviceGpsProvider {
    /**
     * The single background thread runs every getCurrentLocation callback, so the callback never
     * needs the thread that is waiting on the latch.
     */
    private val callbackExecutor = Executors.newSingleThreadExecutor()
    private const val EARTH_RADIUS_METERS = 6_371_000.0

    fun hasAnyLocationPermission(context: Context): Boolean {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun hasFineLocation(context: Context): Boolean {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        return manager?.isLocationEnabled == true
    }

    fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val rLat1 = Math.toRadians(lat1)
        val rLat2 = Math.toRadians(lat2)

        val a = sin(dLat / 2).let { value -> value * value } +
            cos(rLat1) * cos(rLat2) *
            sin(dLng / 2).let { value -> value * value }
        // The clamp stops rounding error from pushing 1 - a below zero, which would make sqrt
        // return NaN; one degree of latitude gives 111194.93 m.
        val c = 2 * atan2(sqrt(a), sqrt((1 - a).coerceAtLeast(0.0)))
        // Rounded to centimetres.
        return ((EARTH_RADIUS_METERS * c) * 100).roundToLong() / 100.0
    }

    fun captureFreshFix(context: Context, timeoutMs: Long = 2_500L): CapturedGeoFix? {
        if (!hasAnyLocationPermission(context)) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null

        // GPS is listed only with fine permission, because Android requires that permission for
        // the GPS provider.
        val allowGps = hasFineLocation(context)
        val providers = buildList {
            // FUSED_PROVIDER only exists from API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(LocationManager.FUSED_PROVIDER)
            if (allowGps) add(LocationManager.GPS_PROVIDER)
            add(LocationManager.NETWORK_PROVIDER)
            add(LocationManager.PASSIVE_PROVIDER)
        }

        // A throwing provider becomes null, and fixes without accuracy are dropped because the 50
        // m check and the scoring both read accuracy.
        val cachedCandidates = providers.mapNotNull { provider ->
            try {
                manager.getLastKnownLocation(provider)
            } catch (_: Throwable) {
                null
            }
        }.filter { it.hasAccuracy() }

        // A cached fix is only used right away if it is recent and precise enough.
        val cachedBest = selectBestFix(cachedCandidates)
        // A fix 15 s old at 30 m is returned here, while one 25 s old or at 60 m moves on to a
        // live request.
        val cachedFixUsable = cachedBest?.let { loc ->
            ageSeconds(loc) <= 20 && loc.accuracy <= 50f
        } == true
        if (cachedBest != null && cachedFixUsable) return cachedBest.toCapturedFix()

        // getCurrentLocation needs API 30, so older devices go straight to the cached fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The passive provider is skipped because it only relays fixes from other providers.
            for (provider in providers.filter { it != LocationManager.PASSIVE_PROVIDER }) {
                val enabled = try {
                    manager.isProviderEnabled(provider)
                } catch (_: Throwable) {
                    false
                }
                if (!enabled) continue

                var liveLocation: Location? = null
                val latch = CountDownLatch(1)
                val cancellation = CancellationSignal()
                val started = runCatching {
                    // The callback can deliver null when the provider has no fix.
                    manager.getCurrentLocation(provider, cancellation, callbackExecutor) { location ->
                        liveLocation = location
                        latch.countDown()
                    }
                }.isSuccess

                if (started) {
                    runCatching {
                        // The wait is clamped per provider, so 10000 becomes 4000 and 100 becomes
                        // 500. An interrupt is swallowed and treated as no fix.
                        latch.await(timeoutMs.coerceIn(500L, 4_000L), TimeUnit.MILLISECONDS)
                    }
                    cancellation.cancel()
                    val fix = liveLocation?.takeIf { it.hasAccuracy() }
                    if (fix != null) return fix.toCapturedFix()
                }
            }
        }

        // This can return a stale or imprecise cached fix, or null when none had accuracy.
        return selectBestFix(cachedCandidates)?.toCapturedFix()
    }

    private fun selectBestFix(fixes: List<Location>): Location? {
        if (fixes.isEmpty()) return null
        val now = SystemClock.elapsedRealtimeNanos()
        // Fixes up to 3 minutes old outrank older ones; better accuracy adds a bonus.
        return fixes.maxByOrNull { loc ->
            val ageSec = ((now - loc.elapsedRealtimeNanos) / 1_000_000_000L).coerceAtLeast(0L)
            // A fix 60 s old at 30 m scores 9940 + 1000 = 10940, while one 200 s old at 10 m
            // scores -200 + 1000 = 800, so freshness always outweighs accuracy.
            val staleScore = if (ageSec <= 180) (10_000L - ageSec) else -ageSec
            val accuracyBonus = when {
                loc.accuracy <= 35f -> 1_000L
                loc.accuracy <= 70f -> 500L
                else -> 0L
            }
            staleScore + accuracyBonus
        }
    }

    private fun ageSeconds(loc: Location): Int {
        // A timestamp in the future reads as 0, and the age caps at one day so it fits in Int.
        val ageSec = ((SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000_000L)
            .coerceIn(0L, 86_400L)
        return ageSec.toInt()
    }

    private fun Location.toCapturedFix(): CapturedGeoFix {
        val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isMock
        } else {
            @Suppress("DEPRECATION")
            isFromMockProvider
        }
        // Coordinates are rounded to six decimals (about 0.11 m), accuracy is truncated to whole
        // metres, and a null provider becomes "unknown".
        return CapturedGeoFix(
            latitude = Math.round(latitude * 1_000_000) / 1_000_000.0,
            longitude = Math.round(longitude * 1_000_000) / 1_000_000.0,
            accuracyMeters = accuracy.toInt().coerceIn(0, 100_000),
            mock = mock,
            ageSeconds = ageSeconds(this),
            provider = provider ?: "unknown",
        )
    }
}
