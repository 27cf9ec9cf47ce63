/*
 * Four rails: card, QR, RTP and transfer.
 */
package ng.com.gwabs.softpos.sdk

/** Payment rail of a payment operation. */
enum class PaymentRail {
  CARD,
  QR,
  RTP,
  TRANSFER,
}
