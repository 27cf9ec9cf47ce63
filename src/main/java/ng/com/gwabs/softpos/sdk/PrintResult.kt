/*
 * Success is a single object, while Error pairs a PrintErrorCode with its detail text.
 */
package ng.com.gwabs.softpos.sdk

/** Outcome of a print request. */
public sealed interface PrintResult {
  public data object Success : PrintResult
  public data class Error(val code: PrintErrorCode, val detail: String) : PrintResult
}
