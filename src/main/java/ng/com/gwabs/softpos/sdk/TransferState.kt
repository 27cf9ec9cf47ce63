package ng.com.gwabs.softpos.sdk

/** The state of a transfer intent. */
enum class TransferState { PENDING, PAID, EXPIRED }
