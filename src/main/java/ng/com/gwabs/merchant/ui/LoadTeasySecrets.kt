/*
 * Loads the stored terminal secrets through the view model's teasySecrets store.
 */
package ng.com.gwabs.merchant.ui

internal suspend fun SaleViewModel.LoadTeasySecrets() =
    teasySecrets.load()
