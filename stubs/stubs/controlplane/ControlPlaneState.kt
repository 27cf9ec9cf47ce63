/*
 * Stand-in for the merchant control plane, for runs and tests here: its one state class. Accounts
 * (owner and staff of a business, passwords and operator PINs kept as salted SHA-256), one-time
 * codes (mailed to the log, 10 min, 5 tries, 30 s between resends; an invited member's operator
 * code and PIN are mailed too), sessions (random bearer
 * tokens, 12 h), and per business the wallet: main balance and sub-accounts moved only by recorded
 * collections (card, QR, RTP, transfer; cards net of the card fee), payouts, transfers, sweeps, reversals and AI charges, each
 * leaving a ledger entry. Records the routes keep as JSON objects (products, links, invoices,
 * sales, tickets, shifts, disputes, campaigns) sit in the business's lists.
 */
package stubs.controlplane

import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

class Account(
    val id: String,
    val partnerId: String,
    var email: String,
    var fullName: String,
    var businessName: String,
    var phone: String,
    var role: String,
) {
    var passwordHash: String? = null
    var status = "ACTIVE"
    var emailVerified = true
    var email2faEnabled = true
    var customPermissions: Set<String>? = null
    var operatorLoginCode: String? = null
    var operatorPinHash: String? = null
    var operatorLoginEnabled = false
    var allowedDeviceFingerprints: Set<String> = emptySet()
    var avatarBase64: String? = null
    var failedLogins = 0
    var lockedUntilMs = 0L
    val profile = mutableMapOf<String, String>()

    fun permissions(): Set<String> = customPermissions ?: ROLE_PERMISSIONS[role].orEmpty()

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("email", email).put("fullName", fullName).put("businessName", businessName)
        .put("phone", phone).put("role", role).put("status", status).put("partnerId", partnerId)
        .put("email2faEnabled", email2faEnabled).put("emailVerified", emailVerified)
        .put("avatarBase64", avatarBase64 ?: JSONObject.NULL)
        .put("permissions", jsonArray(permissions().sorted()))
        .put("operatorLoginCode", operatorLoginCode ?: JSONObject.NULL)
        .put("hasOperatorPin", operatorPinHash != null).put("operatorLoginEnabled", operatorLoginEnabled)
        .put("allowedDeviceFingerprints", jsonArray(allowedDeviceFingerprints.sorted()))
        .put("loginMode", "EMAIL_PASSWORD")

    companion object {
        private val ALL = setOf("sales", "refunds", "reports", "shifts", "wallet", "payouts", "team", "storefront", "settings")
        val ROLE_PERMISSIONS = mapOf(
            "OWNER" to ALL,
            "ADMIN" to ALL,
            "SUPERVISOR" to setOf("sales", "refunds", "reports", "shifts", "storefront"),
            "CASHIER" to setOf("sales", "shifts"),
        )
    }
}

class SubAccount(val id: String, var label: String, val scopeType: String, val virtualAccountNumber: String) {
    var availableMinor = 0L
    var cardVolumeMinor = 0L
    var cardCount = 0
    var sweepMode = "MANUAL"
    var sweepThresholdMinor = 0L
    var sweptToMainMinor = 0L
    var enabledServices: Set<String> = emptySet()
    var devicePinHash: String? = null
}

class Business(val partnerId: String, val ownerId: String) {
    val mainId = "MAIN-$partnerId"
    var availableMinor = 0L
    var heldMinor = 0L
    var totalCreditedMinor = 0L
    var totalSettledMinor = 0L
    var totalFeesMinor = 0L
    var totalTransferOutMinor = 0L
    var totalDebitsMinor = 0L
    var settlement: JSONObject? = null
    var kycTier = "TIER_0"
    var kycStatus = ""
    var pinHash: String? = null
    var pinFailures = 0
    var pinLockedUntilSec = 0L
    var ndpaVersion = ""
    var ndpaAtSec = 0L
    var livenessStatus = ""
    var livenessConfidence = 0.0
    var store: JSONObject? = null
    var enabledServices: Set<String> = setOf("CARD_PURCHASE", "PAY_BY_TRANSFER", "CARD_BALANCE_ENQUIRY", "PAYMENT_LINKS")
    val subAccounts = mutableListOf<SubAccount>()
    val ledger = mutableListOf<JSONObject>()
    val movements = mutableListOf<JSONObject>()
    val payouts = mutableListOf<JSONObject>()
    val transactions = mutableListOf<JSONObject>()
    val devices = mutableListOf<JSONObject>()
    val disputes = mutableListOf<JSONObject>()
    val documents = mutableListOf<JSONObject>()
    val shifts = mutableListOf<JSONObject>()
    val products = mutableListOf<JSONObject>()
    val links = mutableListOf<JSONObject>()
    val invoices = mutableListOf<JSONObject>()
    val sales = mutableListOf<JSONObject>()
    val tickets = mutableListOf<JSONObject>()
    val campaigns = mutableListOf<JSONObject>()
    val notifications = mutableListOf<JSONObject>()
    val completedLessons = mutableSetOf<String>()
    val idempotent = mutableMapOf<String, JSONObject>()
}

class ControlPlaneState(private val log: (String) -> Unit) {
    var clock: () -> Long = System::currentTimeMillis
    private val random = SecureRandom()
    private var serial = 1000

    val accounts = mutableListOf<Account>()
    val businesses = mutableMapOf<String, Business>()
    private val sessions = mutableMapOf<String, Pair<String, Long>>()
    private val otps = mutableMapOf<Pair<String, String>, Otp>()
    private val lastCodes = mutableMapOf<String, String>()
    val challenges = mutableMapOf<String, Pair<String, Long>>()
    val media = mutableMapOf<String, Pair<String, ByteArray>>()
    val livenessSessions = mutableMapOf<String, JSONObject>()

    class Otp(val code: String, val expiresMs: Long, val sentMs: Long, var tries: Int = 0)

    fun nowMs() = clock()
    fun nowSec() = clock() / 1000

    fun newId(prefix: String) = "$prefix-${++serial}"

    fun secret(bytes: Int = 24): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun digits(n: Int): String = (1..n).joinToString("") { random.nextInt(10).toString() }

    fun hash(secret: String): String =
        MessageDigest.getInstance("SHA-256").digest("control-plane-stand-in:$secret".toByteArray()).joinToString("") { "%02x".format(it) }

    fun account(email: String): Account? = accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun business(account: Account): Business = businesses.getValue(account.partnerId)

    fun owner(business: Business): Account = accounts.first { it.id == business.ownerId }

    fun masked(email: String): String = email.substringBefore('@').let { it.take(2) + "***@" } + email.substringAfter('@')

    /** Mails a fresh code for [purpose] to [email] (printed to the log); a resend within 30 s is refused. */
    fun sendOtp(email: String, purpose: String, resend: Boolean = false): JSONObject {
        val key = email.lowercase() to purpose
        val previous = otps[key]
        if (resend && previous != null && nowMs() - previous.sentMs < 30_000) {
            refuse(429, "OTP_COOLDOWN", "Wait 30 seconds before asking for another code.")
        }
        val code = digits(6)
        otps[key] = Otp(code, nowMs() + 600_000, nowMs())
        lastCodes[email.lowercase()] = code
        log("mail to $email: your $purpose code is $code (valid 10 minutes)")
        return JSONObject().put("maskedEmail", masked(email)).put("expiresInSeconds", 600)
    }

    /** Uses up the code for [purpose] when [code] matches; refuses with [status] otherwise. */
    fun checkOtp(email: String, purpose: String, code: String, status: Int = 400) {
        val key = email.lowercase() to purpose
        val otp = otps[key] ?: refuse(status, "INVALID_OTP", "No code was sent for this request.")
        if (otp.expiresMs < nowMs()) {
            otps.remove(key)
            refuse(status, "CHALLENGE_EXPIRED", "The code has expired. Ask for a new one.")
        }
        if (otp.code != code.trim()) {
            if (++otp.tries >= 5) otps.remove(key)
            refuse(status, "INVALID_OTP", "The code is not correct.")
        }
        otps.remove(key)
    }

    fun lastOtp(email: String): String? = lastCodes[email.trim().lowercase()]

    private val operatorMail = mutableMapOf<String, Pair<String, String>>()

    /** Mails a member their operator sign-in code and PIN (printed to the log, as the codes are). */
    fun mailOperatorLogin(email: String, code: String, pin: String) {
        operatorMail[email.lowercase()] = code to pin
        log("mail to $email: your operator code is $code and your operator PIN is $pin")
    }

    /** The last operator code and PIN mailed to [email], or null when none were. */
    fun lastOperatorLogin(email: String): Pair<String, String>? = operatorMail[email.trim().lowercase()]

    fun openSession(account: Account): JSONObject {
        val token = "cps_" + secret()
        sessions[token] = account.id to nowMs() + 12 * 3_600_000L
        return JSONObject().put("sessionToken", token).put("expiresInSeconds", 12 * 3600).put("account", account.toJson())
    }

    fun closeSession(token: String) = sessions.remove(token)

    fun sessionAccount(token: String): Account? {
        val (id, expires) = sessions[token] ?: return null
        if (expires <= nowMs()) {
            sessions.remove(token)
            return null
        }
        return accounts.firstOrNull { it.id == id && it.status == "ACTIVE" }
    }

    /** Adds a ledger entry for the main wallet after its balance has moved by [signedMinor]. */
    fun ledger(b: Business, type: String, signedMinor: Long, feeMinor: Long, reference: String, description: String) {
        b.ledger += JSONObject().put("entryId", newId("LE")).put("entryType", type).put("amountMinor", signedMinor)
            .put("feeMinor", feeMinor).put("balanceAfterMinor", b.availableMinor).put("reference", reference)
            .put("description", description).put("timestampEpochSeconds", nowSec())
    }

    /** Puts an item at the top of the business's notification inbox (newest first, at most 60 kept). */
    fun addNotification(b: Business, category: String, title: String, body: String, amountMinor: Long? = null, scheme: String? = null) {
        b.notifications.add(0, JSONObject().put("id", newId("NT")).put("category", category).put("title", title).put("body", body)
            .put("createdAtEpochSeconds", nowSec()).put("readAtEpochSeconds", JSONObject.NULL)
            .put("amountMinor", amountMinor ?: JSONObject.NULL).put("scheme", scheme ?: JSONObject.NULL))
        while (b.notifications.size > 60) b.notifications.removeAt(b.notifications.size - 1)
    }

    fun movement(b: Business, sub: SubAccount, direction: String, category: String, amount: Long, counterparty: String, reference: String) {
        b.movements += JSONObject().put("entryId", newId("MV")).put("subAccountId", sub.id).put("direction", direction)
            .put("category", category).put("amountMinor", amount).put("balanceAfterMinor", sub.availableMinor)
            .put("counterpartyLabel", counterparty).put("reference", reference).put("narration", "$category $reference")
            .put("createdAtEpochSeconds", nowSec())
    }

    fun recordCollection(email: String, amountMinor: Long, reference: String, subAccountId: String?, rail: String = "CARD"): String {
        val account = account(email) ?: refuse(404, "NOT_FOUND", "No account for $email")
        require(amountMinor > 0) { "amount must be positive" }
        val b = business(account)
        val fee = if (rail == "CARD") amountMinor * CARD_MDR_BPS / 10_000 else 0
        val what = RAILS.getValue(rail)
        val net = amountMinor - fee
        val rrn = digits(12)
        val sub = subAccountId?.let { id -> b.subAccounts.first { it.id == id } }
        if (sub != null) {
            sub.availableMinor += net
            sub.cardVolumeMinor += amountMinor
            sub.cardCount++
            movement(b, sub, "CREDIT", "${rail}_CREDIT", net, what, reference)
        } else {
            b.availableMinor += net
            ledger(b, "${rail}_CREDIT", net, fee, reference, "$what $rrn")
        }
        b.totalCreditedMinor += net
        b.totalFeesMinor += fee
        b.transactions += JSONObject().put("txId", newId("TX")).put("reference", reference).put("rrn", rrn)
            .put("stan", rrn.takeLast(6)).put("amountMinor", amountMinor).put("feeMinor", fee).put("netMinor", net)
            .put("currency", "566").put("status", "APPROVED").put("responseCode", "00").put("responseMessage", "Approved")
            .put("cardScheme", if (rail == "CARD") "VERVE" else rail).put("accountType", "DEFAULT").put("operatorName", account.fullName)
            .put("merchantId", b.partnerId).put("merchantName", account.businessName).put("subAccountId", sub?.id ?: b.mainId)
            .put("settledToWallet", true).put("timestampEpochSeconds", nowSec())
        if (rail == "TRANSFER") addNotification(b, "TRANSFER_RECEIVED", "Transfer received", "$what of ${"NGN %,.2f".format(amountMinor / 100.0)} paid in (RRN $rrn).", amountMinor)
        else addNotification(b, "PAYMENT_APPROVED", "Payment received", "$what of ${"NGN %,.2f".format(amountMinor / 100.0)} approved (RRN $rrn).", amountMinor, if (rail == "CARD") "VERVE" else null)
        log("collection $reference of $amountMinor kobo for ${b.partnerId} (fee $fee, rrn $rrn)")
        return rrn
    }

    companion object {
        const val CARD_MDR_BPS = 50
        /** What a collection of each rail is called in the ledger and the inbox (only cards bear a fee). */
        val RAILS = mapOf("CARD" to "Card collection", "QR" to "QR collection", "RTP" to "Request-to-pay collection", "TRANSFER" to "Transfer collection")
        const val PAYOUT_FLAT_MINOR = 5_000L
        val BANKS = linkedMapOf(
            "044" to "Access Bank", "011" to "First Bank of Nigeria", "058" to "Guaranty Trust Bank",
            "033" to "United Bank for Africa", "057" to "Zenith Bank", "232" to "Sterling Bank",
        )

        /** CBN NUBAN check: 3-digit bank code + 9-digit serial weighted 3,7,3…, check digit last. */
        fun nubanValid(bankCode: String, accountNumber: String): Boolean {
            if (!Regex("\\d{3}").matches(bankCode) || !Regex("\\d{10}").matches(accountNumber)) return false
            val digits = (bankCode + accountNumber.take(9)).map { it - '0' }
            val sum = digits.zip(listOf(3, 7, 3, 3, 7, 3, 3, 7, 3, 3, 7, 3)).sumOf { (d, w) -> d * w }
            return (10 - sum % 10) % 10 == accountNumber.last() - '0'
        }
    }
}
