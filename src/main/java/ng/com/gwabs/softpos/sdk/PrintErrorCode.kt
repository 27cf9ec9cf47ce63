/*
 * Failure reasons carried by PrintResult.Error together with a detail string.
 */
package ng.com.gwabs.softpos.sdk

public enum class PrintErrorCode {
  BLUETOOTH_UNAVAILABLE,
  BLUETOOTH_DISABLED,
  PERMISSION_REQUIRED,
  PRINTER_NOT_FOUND,
  CONNECTION_FAILED,
  WRITE_FAILED,
  TIMEOUT,
  INVALID_DATA,
}
