/*
 * Enumerates the payment rails a merchant can choose between.
 */
package ng.com.gwabs.merchant.ui

enum class PaymentRailChoice { CARD_TAP, DYNAMIC_QR, REQUEST_TO_PAY, TRANSFER }
