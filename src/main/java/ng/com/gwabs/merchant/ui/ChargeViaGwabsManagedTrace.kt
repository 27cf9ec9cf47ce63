/*
 * Returns the pair from viewModel.nextManagedTrace unchanged, with nothing added.
 */
package ng.com.gwabs.merchant.ui

private class ChargeViaGwabsManagedTrace(private val viewModel: SaleViewModel, )
{
    fun trace(): Pair<String, String> = viewModel.nextManagedTrace()
}
