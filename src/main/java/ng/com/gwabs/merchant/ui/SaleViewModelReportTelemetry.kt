/*
 * Sends a transaction telemetry report to the SoftPOS engine and discards any exception it throws.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.TransactionTelemetryReport

internal fun reportTelemetry(report: TransactionTelemetryReport) {
    runCatching { SoftPosEngine.reportTransactionOutcome(report) }
}
