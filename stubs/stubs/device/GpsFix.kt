/*
 * Stands in for the phone's location fix, for runs and tests here: fix(context, lat, lon) grants
 * the location permissions, switches location and the GPS provider on, and sets the fix as the GPS
 * provider's last known location (fresh, accurate to 8 m) and delivers it to live requests, all
 * through Robolectric's ShadowLocationManager.
 */
package stubs.device

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf

object GpsFix {
    fun fix(context: Context, latitude: Double, longitude: Double, accuracyMeters: Float = 8f): Location {
        shadowOf(context.applicationContext as Application)
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        manager.setLocationEnabled(true)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = accuracyMeters
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        manager.simulateLocation(location)
        return location
    }
}
