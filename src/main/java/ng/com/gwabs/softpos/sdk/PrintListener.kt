package ng.com.gwabs.softpos.sdk

/** Shared print listener. */
public fun interface PrintListener { public fun onResult(result: PrintResult) }
