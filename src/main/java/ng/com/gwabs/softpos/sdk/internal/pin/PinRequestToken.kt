/*
 * Identity of one card session's PIN wait. pinBridge keys each open wait by the token that asked
 * for it, so cancelling a session ends exactly its own wait.
 */
package ng.com.gwabs.softpos.sdk.internal.pin

/** One session's handle on its PIN requests; compared by identity. */
class PinRequestToken
