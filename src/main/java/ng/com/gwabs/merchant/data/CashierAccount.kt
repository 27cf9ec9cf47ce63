package ng.com.gwabs.merchant.data

/** A merchant-side cashier account. */
data class CashierAccount(
    val id: String,
    val name: String,
    val role: CashierRole,
    val pinSaltB64: String,    // PIN salt (base64)
    val pinHashB64: String,    // PIN hash (base64)
    val active: Boolean = true,
    val failedAttempts: Int = 0,
    val lockedUntilMs: Long = 0,
    val createdAtMs: Long = 0,
) {
    // Leaves the PIN salt and hash out of the text form.
    override fun toString(): String =
        "CashierAccount(id=$id, name=$name, role=$role, active=$active, failedAttempts=$failedAttempts, lockedUntilMs=$lockedUntilMs)"
}
