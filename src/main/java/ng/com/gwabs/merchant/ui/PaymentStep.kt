/*
 * Lists the payment steps, each carrying a human-readable label.
 */
package ng.com.gwabs.merchant.ui

enum class PaymentStep(val label: String) {
    PREPARING("Preparing terminal"), CARD("Read card"), VERIFYING("Verify customer PIN"), AUTHORIZING("Authorize payment"),
}
