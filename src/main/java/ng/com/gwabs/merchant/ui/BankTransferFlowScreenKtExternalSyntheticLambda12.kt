/*
 * The values set at construction stay fixed: snapshots, items, outcome, flags, text, callbacks,
 * and `changed` and `defaults`. Each invocation relays all sixteen, unchanged, to
 * `bankTransferFlowScreenLambda_12$lambda$11`. Because the class implements the generic Function2
 * with Any? types, callers can store and call it like any two-argument lambda.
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
class BankTransferFlowScreenKtExternalSyntheticLambda12(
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
     * Argument order is positional. The fields go in declaration order and then the two call
     * arguments, so the target's parameter list must match exactly. The casts accept null. A wrong
     * non-null type fails with ClassCastException at the cast, before any captured value is used.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? {
        return `bankTransferFlowScreenLambda_12$lambda$11`(walletSnapshot, hierarchySnapshot, items, verifyOutcome, firstFlag, secondFlag, thirdFlag, fourthFlag, text, binaryCallback, ternaryCallback, nineArgCallback, firstAction, secondAction, changed, defaults, p0 as Composer?, p1 as Int?)
    }
}
