/*
 * Loads the stored Teasy secrets whose partner secret teasyReversalResult sends.
 */
package ng.com.gwabs.merchant.tms

import ng.com.gwabs.merchant.data.TeasySecretStore
import ng.com.gwabs.merchant.ui.SaleViewModel

suspend fun SaleViewModel.loadTeasySecrets(): TeasySecretStore.TeasySecrets? = teasySecrets.load()
