/*
 * Signals a failed integrity prepare or token request and keeps the original cause.
 */
package ng.com.gwabs.softpos.security

class AttestationException(message: String, cause: Throwable? = null) : Exception(message, cause)
