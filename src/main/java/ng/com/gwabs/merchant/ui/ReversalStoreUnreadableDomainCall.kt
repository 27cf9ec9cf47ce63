package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Records the unreadable reversal store off the UI thread. */
internal suspend fun reversalStoreUnreadableDomainCall(model: SaleViewModel): Unit =
    withContext(Dispatchers.IO) { model.domain().onReversalStoreUnreadable() }
