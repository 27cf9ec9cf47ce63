/*
 * Exposes nextCradleTrace within this package as cradleTrace, returning its pair unchanged.
 */
package ng.com.gwabs.merchant.ui

internal fun SaleViewModel.cradleTrace(): Pair<String, String> = nextCradleTrace()
