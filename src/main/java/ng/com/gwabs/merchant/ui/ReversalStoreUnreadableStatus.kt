/*
 * Records an unreadable reversal store off the UI thread, then reloads stored state.
 */
package ng.com.gwabs.merchant.ui

/** Handles an unreadable reversal store, then reloads the stored state. */
internal suspend fun reversalStoreUnreadableStatus(model: SaleViewModel) {
    reversalStoreUnreadableDomainCall(model)
    model.refreshFromStore()
}
