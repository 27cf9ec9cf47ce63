/*
 * Models the lifecycle of one diagnostic probe: Idle before it starts, Pending while it runs, then
 * either a typed Result or Failed with an SDK ErrorCode. Because the type parameter is `out`, the
 * Nothing-typed objects fit any DiagnosticReading<T>.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.softpos.sdk.ErrorCode

sealed interface DiagnosticReading<out T> {
    data object Idle : DiagnosticReading<Nothing>

    /** A fresh instance per probe, so a superseded probe's callbacks can be told apart by identity. */
    class Pending<out T> : DiagnosticReading<T>

    data class Result<out T>(val value: T) : DiagnosticReading<T>

    data class Failed(val error: ErrorCode) : DiagnosticReading<Nothing>
}
