/*
 * Pairs the invited member with its temporary password and optional operator credentials.
 */
package ng.com.gwabs.merchant.tms

data class InviteStaffOutcome(
    val member: StaffMemberItem,
    val temporaryPassword: String,
    val operatorLoginCode: String? = null,
    val temporaryOperatorPin: String? = null,
)
