package ng.com.gwabs.softpos.sdk.internal.terminal

/** A terminal location fix. */
internal class DeviceLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Int,
    /** True if reported by a mock location provider (tampering). */
    val mock: Boolean,
    /** Seconds since the fix was taken. */
    val ageSeconds: Int,
)
