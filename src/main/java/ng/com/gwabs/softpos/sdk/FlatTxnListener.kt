package ng.com.gwabs.softpos.sdk

/** Callbacks for a transaction: progress events and the final result. */
interface FlatTxnListener {
    /** Progress event of the running transaction. */
    fun onProgress(event: String)

    /** Final result of the transaction. */
    fun onResult(result: FlatTxnResult)
}
