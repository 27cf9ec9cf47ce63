/*
 * Five customer display states, from idle and prompt to approved or declined.
 */
package ng.com.gwabs.merchant.output

enum class CustomerDisplayAccent {
    IDLE,
    PROMPT,
    PROCESSING,
    APPROVED,
    DECLINED,
}
