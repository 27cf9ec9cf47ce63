/*
 * Reads the stored Teasy secrets through the view model's teasySecrets store.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.TeasySecretStore

internal suspend fun SaleViewModel.loadTeasySecrets(): TeasySecretStore.TeasySecrets = teasySecrets.load()
