/*
 * Fills the GatewayClient role when no gateway is configured. Every call throws a NOT_SENT
 * GatewayException with reason GATEWAY_NOT_CONFIGURED, so callers see a request that never left.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

internal class NotConfiguredGateway : GatewayClient {
    override fun authorize(request: AuthorizationRequest): AuthorizationResponse {
        throw GatewayException(GatewayException.Kind.NOT_SENT, "GATEWAY_NOT_CONFIGURED")
    }

    /**
     * Throws instead of returning, so PaymentOperations.status propagates the exception rather
     * than reporting NOT_FOUND.
     */
    override fun status(requestId: String): GatewayStatus {
        throw GatewayException(GatewayException.Kind.NOT_SENT, "GATEWAY_NOT_CONFIGURED")
    }

    override fun reverse(requestId: String): GatewayStatus {
        throw GatewayException(GatewayException.Kind.NOT_SENT, "GATEWAY_NOT_CONFIGURED")
    }
}
