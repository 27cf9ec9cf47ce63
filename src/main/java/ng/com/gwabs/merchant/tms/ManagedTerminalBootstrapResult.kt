/*
 * The managed switch's terminal bootstrap profile as parseBootstrapResponse reads it: terminal and
 * merchant identity, transaction and key-exchange state, the card and PIN key material the engine
 * is given, and the geofence the terminal is registered under.
 */
package ng.com.gwabs.merchant.tms

data class ManagedTerminalBootstrapResult(
    val internalTid: String,
    val logicalSerial: String,
    val preferredConnectorId: String,
    val processorTid: String?,
    val transactionMode: String,
    val keyExchangeStatus: String,
    val ready: Boolean,
    val merchantId: String,
    val merchantName: String,
    val mcc: String,
    val currencyCode: String,
    val cardEncryptionKeyId: String,
    val cardPublicKeySpkiB64: String,
    val pinTransportKeyHex: String,
    val message: String,
    val pinKeyScheme: String,
    val pinDukptInitialKeyHex: String?,
    val pinDukptInitialKeyIdHex: String?,
    val geofenceEnabled: Boolean,
    val geofenceEnforceStrict: Boolean,
    val geofenceRegistered: Boolean,
    val geofenceRadiusMeters: Int,
    val registeredLatitude: Double?,
    val registeredLongitude: Double?,
    val registeredAddress: String?,
    val geoRelocationPending: Boolean,
) {
    /** The PIN transport key stays out of printed and logged results. */
    override fun toString(): String =
        "ManagedTerminalBootstrapResult(internalTid=$internalTid, merchantId=$merchantId, " +
            "transactionMode=$transactionMode, keyExchangeStatus=$keyExchangeStatus, ready=$ready)"
}
