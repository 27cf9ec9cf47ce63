package ng.com.gwabs.merchant.ui

/** Generates the trace pair for a balance-enquiry attempt. */
internal fun SaleViewModel.balanceEnquiryTrace(): Pair<String, String> = nextManagedTrace()
