/*
 * Single-method callback, passable as a lambda, receiving a shutdown completion flag.
 */
package ng.com.gwabs.softpos.sdk

public fun interface ShutdownListener {
    public fun onShutdown(complete: Boolean)
}
