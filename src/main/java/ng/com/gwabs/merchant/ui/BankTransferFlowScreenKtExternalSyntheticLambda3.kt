/*
 * Binds sixteen screen values once, through immutable constructor properties, and forwards them on
 * each call to `bankTransferFlowScreenLambda_3$lambda$2`, after its own two call arguments have
 * been cast. The result of that call is passed straight back. Repeated invocations differ only in
 * the Composer and Int supplied.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.runtime.Composer
import ng.com.gwabs.merchant.tms.BankVerifyOutcome
import ng.com.gwabs.merchant.tms.MerchantWalletHierarchySnapshot
import ng.com.gwabs.merchant.tms.MerchantWalletSnapshot

/**
 * Captures the bank transfer screen state and forwards it, together with the
 * [Composer] and the Int it is invoked with, to the screen's composable lambda.
 */
class BankTransferFlowScreenKtExternalSyntheticLambda3(
    val walletSnapshot: MerchantWalletSnapshot?,
    val hierarchySnapshot: MerchantWalletHierarchySnapshot?,
    val items: List<*>?,
    val verifyOutcome: BankVerifyOutcome?,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val text: String?,
    val binaryCallback: Function2<*, *, *>?,
    val ternaryCallback: Function3<*, *, *, *>?,
    val nineArgCallback: Function9<*, *, *, *, *, *, *, *, *, *>?,
    val firstAction: Function0<*>?,
    val secondAction: Function0<*>?,
    val changed: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * A null p0 or p1 passes through as null. Any other non-null type for either argument throws
     * ClassCastException here. The call order is fields first, in the order declared, then p0 and
     * p1, so adding or moving a constructor parameter also requires the same change in the
     * target's signature.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? {
        return `bankTransferFlowScreenLambda_3$lambda$2`(walletSnapshot, hierarchySnapshot, items, verifyOutcome, firstFlag, secondFlag, thirdFlag, fourthFlag, text, binaryCallback, ternaryCallback, nineArgCallback, firstAction, secondAction, changed, defaults, p0 as Composer?, p1 as Int?)
    }
}
