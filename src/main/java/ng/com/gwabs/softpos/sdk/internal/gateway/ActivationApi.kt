/*
 * Declares the calls the SDK makes to the TMS and the value types they return. Activation runs in
 * two steps. activationChallenge sends the code, tenant and device details, and gets back an
 * activationId with a challenge and an expiry. activationComplete sends that activationId with the
 * device public key and the attestation chain. It gets back the terminal identity, the TMS public
 * key and an initial signed parameters payload. parameters and ticket are both keyed by
 * terminalId.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import org.json.JSONException

/**
 * Internal management surface backed by the TMS:
 *  - `activationChallenge`/`activationComplete`: activation;
 *  - `parameters`: the signed-parameters fetch;
 *  - `ticket`: the authorization-ticket fetch.
 */
internal interface ActivationApi {
    @Throws(GatewayException::class, JSONException::class)
    fun activationChallenge(
        activationCode: CharArray,
        tenantId: String,
        device: DeviceInfo,
    ): Challenge

    @Throws(GatewayException::class, JSONException::class)
    fun activationComplete(
        activationId: String,
        devicePublicKeyDer: ByteArray,
        attestationChainDer: List<ByteArray>,
    ): Activated

    /**
     * Unlike the other calls, this declares only GatewayException, so Java callers are not made to
     * handle JSONException here.
     */
    @Throws(GatewayException::class)
    fun parameters(
        terminalId: String,
        sinceVersion: String,
        nowEpochSeconds: Long,
    ): Parameters

    @Throws(GatewayException::class, JSONException::class)
    fun ticket(
        terminalId: String,
        nonce: ByteArray,
        nowEpochSeconds: Long,
        integrityToken: String,
        signals: List<String>,
    ): TicketAnswer

    class DeviceInfo(
        val model: String,
        val osVersion: String,
        val appId: String,
    )

    class Challenge(
        val activationId: String,
        val challenge: ByteArray,
        val expiresAtEpochSeconds: Long,
    )

    class Activated(
        val tenantId: String,
        val merchantId: String,
        val terminalId: String,
        val tmsPublicKeyDer: ByteArray,
        val parametersPayload: String,
        val parametersSignature: String,
    )

    class TicketAnswer(
        val ticket: String,
        val expiresAtEpochSeconds: Long,
        val warnings: List<String>,
    )

    class Parameters(
        val payload: String,
        val signature: String,
    )
}
