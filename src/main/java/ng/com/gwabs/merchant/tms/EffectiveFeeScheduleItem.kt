/*
 * Fee terms held as plain values; rates are basis points, so cardMdrBps 150 means 1.5%.
 */
package ng.com.gwabs.merchant.tms

data class EffectiveFeeScheduleItem(
    /** Card acquiring fee in basis points (MDR rate). */
    val cardMdrBps: Int,
    val cardFlatMinor: Long,
    val cardCapMinor: Long,
    val transferBps: Int,
    /** AI discount in basis points. */
    val aiDiscountBps: Int,
)
