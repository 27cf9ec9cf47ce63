/*
 * Downloads the end-of-day statement from the wallet client in the given format, authorized by the
 * operator token. On success the result pairs a String with the file bytes.
 */
package ng.com.gwabs.merchant.ui

import kotlin.Pair

import ng.com.gwabs.merchant.tms.MerchantOperationsClient
import ng.com.gwabs.merchant.tms.WalletApiResult

fun SaleViewModel.exportEodStatementRes(
    baseUrlSnapshot: String,
    operatorTokenSnapshot: String,
    activeFormatSnapshot: String,
): WalletApiResult<Pair<String, ByteArray>> =
    MerchantOperationsClient.downloadEodStatement(
        baseUrlSnapshot,
        operatorTokenSnapshot,
        activeFormatSnapshot,
    )
