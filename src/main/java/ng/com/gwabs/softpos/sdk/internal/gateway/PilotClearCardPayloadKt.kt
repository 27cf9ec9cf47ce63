/*
 * Builds the authorization request body from base JSON and, when a pilot payload is given, splices
 * in clear card data through PilotClearCardPayload.appendTo.
 */
@file:JvmName("PilotClearCardPayloadKt")

package ng.com.gwabs.softpos.sdk.internal.gateway

/**
 * Assembles the authorization body. With no [pilot] the UTF-8 bytes of
 * [baseJson] are returned unchanged; otherwise the pilot card data is spliced
 * in and the intermediate base bytes are zeroed.
 */
public fun authorizationBody(baseJson: String, pilot: PilotClearCardPayload?): ByteArray {
    val base = baseJson.toByteArray(Charsets.UTF_8)
    if (pilot == null) return base
    return try {
        pilot.appendTo(base)
    } finally {
        // This runs whether appendTo succeeds or throws. appendTo returns a new array, so zeroing
        // base leaves the result intact.
        base.fill(0)
    }
}
