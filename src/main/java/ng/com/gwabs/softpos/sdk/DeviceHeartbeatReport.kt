/*
 * Immutable holder for a device status report; every field defaults to null, and @JvmOverloads
 * gives Java callers constructors that omit trailing arguments.
 */
package ng.com.gwabs.softpos.sdk

data class DeviceHeartbeatReport @JvmOverloads constructor(
    val terminalId: String? = null,
    val merchantName: String? = null,
    val operatorId: String? = null,
    val operatorName: String? = null,
    val appVersion: String? = null,
    val batteryPercent: Int? = null,
    val networkType: String? = null,
)
