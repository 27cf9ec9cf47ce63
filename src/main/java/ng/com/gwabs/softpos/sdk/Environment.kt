/*
 * Declares the deployment environments as a plain enum with three constants, sandbox, pilot and
 * production.
 */
package ng.com.gwabs.softpos.sdk

enum class Environment { SANDBOX, PILOT, PRODUCTION }
