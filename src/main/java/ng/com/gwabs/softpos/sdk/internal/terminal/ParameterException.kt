/*
 * An exception that carries a ParameterRejection; its message is the constant's name, such as
 * EXPIRED.
 */
package ng.com.gwabs.softpos.sdk.internal.terminal

class ParameterException(val rejection: ParameterRejection) : Exception(rejection.name)
