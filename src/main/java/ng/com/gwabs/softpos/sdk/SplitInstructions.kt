/*
 * Holds a split rule id, and construction throws IllegalArgumentException unless the whole id fits
 * the pattern.
 */
package ng.com.gwabs.softpos.sdk

/**
 * Split instructions identified by a rule id of 1 to 64 letters, digits, '.', '_' or '-'.
 */
public data class SplitInstructions(val ruleId: String) {
    init {
        require(ruleId.matches(RULE_ID)) { "Invalid split rule ID" }
    }

    public companion object {
        val RULE_ID = Regex("[A-Za-z0-9._-]{1,64}")
    }
}
