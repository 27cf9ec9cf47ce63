/*
 * A function object that holds sixteen fixed values (two snapshots, a list, a verify outcome, four
 * flags, text, five callbacks and two Ints) and, on every call, hands all of them to
 * `bankTransferFlowScreenLambda_10$lambda$9`. The fields are read-only, so every call passes the
 * same captured values. It returns whatever that target returns.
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
class BankTransferFlowScreenKtExternalSyntheticLambda10(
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
     * The captured values go first, in constructor order, and the two call arguments go last, so
     * reordering the constructor parameters changes what the target receives. A null p0 or p1
     * passes its cast, but a non-null p0 that is not a Composer, or a p1 that is not an Int,
     * throws ClassCastException before the target runs.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? {
        return `bankTransferFlowScreenLambda_10$lambda$9`(walletSnapshot, hierarchySnapshot, items, verifyOutcome, firstFlag, secondFlag, thirdFlag, fourthFlag, text, binaryCallback, ternaryCallback, nineArgCallback, firstAction, secondAction, changed, defaults, p0 as Composer?, p1 as Int?)
    }
}
