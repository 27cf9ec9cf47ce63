/*
 * Ranks cashier roles by authority, from OWNER at 4 down to CASHIER at 1.
 */
package ng.com.gwabs.merchant.data

enum class CashierRole(val rank: Int) {
    OWNER(4),
    ADMIN(3),
    SUPERVISOR(2),
    CASHIER(1);

    val isAdminOrOwner: Boolean get() = this == OWNER || this == ADMIN
    val canApproveOperations: Boolean get() = this == OWNER || this == ADMIN || this == SUPERVISOR
}
