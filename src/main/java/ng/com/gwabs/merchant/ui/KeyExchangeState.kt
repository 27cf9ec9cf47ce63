/*
 * States a key exchange can be in, from idle through syncing to ready or failed.
 */
package ng.com.gwabs.merchant.ui

// ── Key Exchange State ────────────────────────────────────────────────────────
enum class KeyExchangeState {
    IDLE,
    SYNCING,
    READY,
    FAILED
}
