/*
 * Every invocation queries SoftPos for gateway time in milliseconds, as a supplier function.
 */
package ng.com.gwabs.softpos.sdk

/** Reads the current gateway time from [SoftPos]. */
internal class GatewayTimeSupplier(private val receiver: SoftPos) : () -> Long {
    override fun invoke(): Long = receiver.gatewayTimeMs()
}
