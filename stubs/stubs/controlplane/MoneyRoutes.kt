/*
 * Stand-in for the merchant control plane, for runs and tests here: money and operations. The
 * wallet is what recorded collections credited less what left it; bank accounts pass the NUBAN
 * check digit (names are simulated); the settlement bank needs the password and a change holds
 * payouts 24 h; withdraw pays the settlement account, transfer-out any account (transaction PIN
 * when set, else password), both with a flat fee, within the KYC tier limit, once per idempotency
 * key. Sub-accounts move money with the main wallet (transfer, sweep). Also PIN, KYC, requery,
 * transactions, disputes (hold the amount), devices, verify-or-reverse (a reversal debits the
 * credit), shifts, NDPA consent and the EOD statement (CSV, or a PDF built from the same rows).
 */
package stubs.controlplane

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import org.json.JSONObject

internal fun moneyRoutes(s: ControlPlaneState): List<Route> {
    val policy = "NDPA-2025.1"
    fun limits(b: Business): Pair<Long, Long> = when (b.kycTier) {
        "TIER_0" -> 5_000_000L to 20_000_000L
        "TIER_1" -> 20_000_000L to 100_000_000L
        else -> 500_000_000L to 2_000_000_000L
    }

    fun sub(b: Business, id: String): SubAccount =
        b.subAccounts.firstOrNull { it.id == id } ?: refuse(404, "NOT_FOUND", "No account $id.")

    fun balance(b: Business, id: String): Long = if (id == b.mainId) b.availableMinor - b.heldMinor else sub(b, id).availableMinor

    /** Moves [amount] out of (negative) or into an account of the business, with its ledger or movement line. */
    fun move(b: Business, id: String, amount: Long, category: String, counterparty: String, reference: String, fee: Long = 0) {
        if (id == b.mainId) {
            b.availableMinor += amount
            s.ledger(b, category, amount, fee, reference, "$category: $counterparty")
        } else {
            val sa = sub(b, id)
            sa.availableMinor += amount
            s.movement(b, sa, if (amount < 0) "DEBIT" else "CREDIT", category, kotlin.math.abs(amount), counterparty, reference)
        }
    }

    fun checkPin(b: Business, pin: String) {
        if (b.pinLockedUntilSec > s.nowSec()) refuse(423, "PIN_LOCKED", "Too many wrong PINs. Try again later.")
        if (b.pinHash != s.hash(pin)) {
            if (++b.pinFailures >= 5) b.pinLockedUntilSec = s.nowSec() + 900
            refuse(403, "INVALID_PIN", "The transaction PIN is not correct.")
        }
        b.pinFailures = 0
    }

    fun authorize(call: Call, b: Business, passwordWhenNoPin: Boolean) {
        val pin = call.text("transactionPin")
        val password = call.body.optString("password")
        when {
            b.pinHash != null && pin.isNotEmpty() -> checkPin(b, pin)
            password.isNotEmpty() -> if (call.account.passwordHash != s.hash(password)) refuse(403, "INVALID_PASSWORD", "The password is not correct.")
            b.pinHash != null -> refuse(403, "PIN_REQUIRED", "Enter your transaction PIN.")
            passwordWhenNoPin -> refuse(403, "PASSWORD_REQUIRED", "Enter your password to move money out.")
        }
    }

    fun bankAccount(call: Call): Triple<String, String, String> {
        val code = call.required("bankCode")
        val number = call.required("accountNumber")
        val bank = ControlPlaneState.BANKS[code] ?: refuse(400, "UNKNOWN_BANK", "Bank $code is not supported.")
        if (!ControlPlaneState.nubanValid(code, number)) refuse(400, "INVALID_ACCOUNT_NUMBER", "$number is not a valid account number at $bank.")
        return Triple(code, bank, "ACCOUNT HOLDER ${number.takeLast(4)}")
    }

    /** A payout of [amount] from [sourceId] to a bank account; the fee comes out of the amount sent. */
    fun payout(call: Call, b: Business, sourceId: String, bank: Triple<String, String, String>, accountNumber: String, accountName: String, kind: String): Reply {
        val key = call.required("idempotencyKey")
        b.idempotent["$kind:$key"]?.let { return json(it) }
        val amount = call.body.optLong("amountMinor", 0)
        val fee = ControlPlaneState.PAYOUT_FLAT_MINOR
        if (amount <= fee) refuse(400, "INVALID_AMOUNT", "The amount must be more than the fee of $fee kobo.")
        if (amount > limits(b).first) refuse(400, "LIMIT_EXCEEDED", "The amount is over your ${b.kycTier} single limit.")
        if (amount > balance(b, sourceId)) refuse(400, "INSUFFICIENT_FUNDS", "Insufficient funds.")
        val reference = s.newId(kind)
        move(b, sourceId, -amount, kind, "${bank.second} $accountNumber", reference, fee)
        b.totalSettledMinor += amount - fee
        b.totalFeesMinor += fee
        b.totalDebitsMinor += amount
        if (kind == "TRANSFER_OUT") b.totalTransferOutMinor += amount
        val p = JSONObject().put("payoutId", s.newId("PO")).put("idempotencyKey", key).put("amountMinor", amount)
            .put("feeMinor", fee).put("netAmountMinor", amount - fee).put("bankCode", bank.first).put("bankName", bank.second)
            .put("accountNumber", accountNumber).put("accountName", accountName).put("reference", reference)
            .put("providerRef", "SIM-" + s.digits(10)).put("status", "PROCESSING").put("settledAtEpochSeconds", 0).put("simulated", true)
            .put("sourceAccountId", sourceId).put("narration", call.text("narration"))
        b.payouts.add(0, p)
        b.idempotent["$kind:$key"] = p
        return json(p)
    }

    fun subJson(b: Business, sa: SubAccount) = JSONObject().put("subAccountId", sa.id).put("scopeType", sa.scopeType)
        .put("label", sa.label).put("availableMinor", sa.availableMinor).put("pendingMinor", 0)
        .put("deviceCardVolumeMinor", sa.cardVolumeMinor).put("deviceCardCount", sa.cardCount).put("sweepMode", sa.sweepMode)
        .put("sweepThresholdMinor", sa.sweepThresholdMinor).put("totalSweptToMainMinor", sa.sweptToMainMinor)
        .put("enabledServices", jsonArray(sa.enabledServices.sorted())).put("devicePinConfigured", sa.devicePinHash != null)
        .put("virtualAccountNumber", sa.virtualAccountNumber).put("virtualBankName", "Stand-in MFB")
        .put("virtualAccountName", "${s.owner(b).businessName} - ${sa.label}")

    fun mainJson(b: Business) = JSONObject().put("subAccountId", b.mainId).put("scopeType", "MAIN").put("label", "Main wallet")
        .put("availableMinor", b.availableMinor - b.heldMinor).put("pendingMinor", 0).put("sweepMode", "MANUAL")

    fun subsTotal(b: Business) = b.subAccounts.sumOf { it.availableMinor }

    fun transfer(call: Call, b: Business, from: String, to: String, amount: Long, category: String): Reply {
        val key = call.text("idempotencyKey").ifEmpty { s.newId("IK") }
        b.idempotent["$category:$key"]?.let { return json(it) }
        if (from == to) refuse(400, "SAME_ACCOUNT", "Choose two different accounts.")
        if (to != b.mainId) sub(b, to)
        if (amount <= 0) refuse(400, "INVALID_AMOUNT", "The amount must be positive.")
        if (amount > balance(b, from)) refuse(400, "INSUFFICIENT_FUNDS", "Insufficient funds.")
        val reference = s.newId(category)
        move(b, from, -amount, category, "to $to", reference)
        move(b, to, amount, category, "from $from", reference)
        if (category == "SWEEP") sub(b, from).sweptToMainMinor += amount
        val r = JSONObject().put("reference", reference).put("fromAccountId", from).put("toAccountId", to).put("amountMinor", amount)
            .put("fromAvailableMinor", balance(b, from)).put("toAvailableMinor", balance(b, to))
        b.idempotent["$category:$key"] = r
        return json(r)
    }

    fun tx(b: Business, reference: String?, rrn: String?): JSONObject? = b.transactions.lastOrNull {
        (!reference.isNullOrBlank() && it.getString("reference") == reference) || (!rrn.isNullOrBlank() && it.getString("rrn") == rrn)
    }

    fun statementRows(b: Business): List<List<String>> {
        val today = LocalDate.ofInstant(Instant.ofEpochMilli(s.nowMs()), ZoneOffset.UTC)
        return (b.ledger + b.movements).filter {
            LocalDate.ofInstant(Instant.ofEpochSecond(it.optLong("timestampEpochSeconds", it.optLong("createdAtEpochSeconds"))), ZoneOffset.UTC) == today
        }.map {
            val at = it.optLong("timestampEpochSeconds", it.optLong("createdAtEpochSeconds"))
            val signed = if (it.has("entryType")) it.getLong("amountMinor")
            else it.getLong("amountMinor") * (if (it.getString("direction") == "DEBIT") -1 else 1)
            listOf(Instant.ofEpochSecond(at).toString(), it.optString("subAccountId", b.mainId), it.optString("entryType", it.optString("category")),
                it.getString("reference"), signed.toString(), it.optLong("feeMinor").toString(), it.getLong("balanceAfterMinor").toString())
        }
    }

    return listOf(
        Route("GET", "/sdk/v1/merchant/wallet") { call ->
            call.need("wallet")
            val b = s.business(call.account)
            val st = b.settlement ?: JSONObject()
            val (single, daily) = limits(b)
            json(JSONObject().put("partnerId", b.partnerId).put("kycTier", b.kycTier).put("kybStatus", "UNVERIFIED")
                .put("singleLimitMinor", single).put("dailyLimitMinor", daily).put("withdrawableMinor", b.availableMinor - b.heldMinor)
                .put("wallet", JSONObject().put("partnerId", b.partnerId).put("availableMinor", b.availableMinor).put("pendingMinor", 0)
                    .put("heldMinor", b.heldMinor).put("totalCreditedMinor", b.totalCreditedMinor)
                    .put("totalSettledMinor", b.totalSettledMinor).put("totalFeesPaidMinor", b.totalFeesMinor))
                .put("feeProfile", JSONObject(st.toString()).put("settlementCycle", st.optString("settlementCycle", "INSTANT"))
                    .put("payoutFlatMinor", ControlPlaneState.PAYOUT_FLAT_MINOR).put("cardMdrBps", ControlPlaneState.CARD_MDR_BPS).put("emtlEnabled", true))
                .put("ledger", jsonArray(b.ledger.reversed())).put("payouts", jsonArray(b.payouts))
                .put("consolidatedAvailableMinor", b.availableMinor - b.heldMinor + subsTotal(b)).put("subAccountsTotalMinor", subsTotal(b)))
        },
        Route("GET", "/sdk/v1/merchant/banks", auth = false) { _ ->
            json(jsonArray(ControlPlaneState.BANKS.map { (code, name) -> JSONObject().put("code", code).put("name", name) }))
        },
        Route("POST", "/sdk/v1/merchant/wallet/verify-bank") { call ->
            val (code, bank, name) = bankAccount(call)
            json(JSONObject().put("bankCode", code).put("bankName", bank).put("accountNumber", call.text("accountNumber"))
                .put("accountName", name).put("verified", true).put("simulated", true))
        },
        Route("PUT", "/sdk/v1/merchant/wallet/settlement-bank") { call ->
            call.need("payouts")
            val b = s.business(call.account)
            if (call.account.passwordHash != s.hash(call.body.optString("password"))) refuse(403, "INVALID_PASSWORD", "The password is not correct.")
            val (code, bank, name) = bankAccount(call)
            val cycle = call.text("settlementCycle").ifEmpty { "INSTANT" }
            if (cycle !in setOf("INSTANT", "DAILY", "WEEKLY")) refuse(400, "INVALID_CYCLE", "Settlement cycle is INSTANT, DAILY or WEEKLY.")
            val hold = if (b.settlement == null) 0L else s.nowSec() + 86_400
            b.settlement = JSONObject().put("settlementBankCode", code).put("settlementBankName", bank)
                .put("settlementAccountNumber", call.text("accountNumber")).put("settlementAccountName", name)
                .put("settlementCycle", cycle).put("settlementHoldUntilEpochSeconds", hold)
            json(b.settlement!!)
        },
        Route("POST", "/sdk/v1/merchant/wallet/withdraw") { call ->
            call.need("payouts")
            val b = s.business(call.account)
            val st = b.settlement ?: refuse(400, "NO_SETTLEMENT_BANK", "Add a settlement bank account first.")
            b.idempotent["PAYOUT:${call.text("idempotencyKey")}"]?.let { return@Route json(it) }
            if (st.getLong("settlementHoldUntilEpochSeconds") > s.nowSec()) refuse(409, "SETTLEMENT_HOLD", "Payouts are held for 24 hours after a bank change.")
            authorize(call, b, passwordWhenNoPin = false)
            payout(call, b, b.mainId, Triple(st.getString("settlementBankCode"), st.getString("settlementBankName"), ""),
                st.getString("settlementAccountNumber"), st.getString("settlementAccountName"), "PAYOUT")
        },
        Route("POST", "/sdk/v1/merchant/wallet/transfer-out") { call ->
            call.need("payouts")
            val b = s.business(call.account)
            b.idempotent["TRANSFER_OUT:${call.text("idempotencyKey")}"]?.let { return@Route json(it) }
            val bank = bankAccount(call)
            authorize(call, b, passwordWhenNoPin = true)
            payout(call, b, call.text("sourceAccountId").ifEmpty { b.mainId }, bank, call.text("accountNumber"),
                call.text("accountName").ifEmpty { bank.third }, "TRANSFER_OUT")
        },
        Route("POST", "/sdk/v1/merchant/kyc/verify-tier1") { call ->
            val b = s.business(call.account)
            val ids = listOf("bvn", "nin").map(call::text).filter { it.isNotEmpty() }
            if (ids.isEmpty()) refuse(400, "ID_REQUIRED", "Enter a BVN or NIN.")
            if (ids.any { !Regex("\\d{11}").matches(it) }) refuse(400, "INVALID_ID", "A BVN or NIN has 11 digits.")
            if (call.required("fullName").split(Regex("\\s+")).size < 2) refuse(400, "NAME_MISMATCH", "Enter your full name as on your ID.")
            if (b.kycTier == "TIER_0") b.kycTier = "TIER_1"
            b.kycStatus = "APPROVED_AUTO"
            val (single, daily) = limits(b)
            json(JSONObject().put("kycTier", b.kycTier).put("submission", JSONObject().put("status", b.kycStatus))
                .put("singleLimitMinor", single).put("dailyLimitMinor", daily))
        },
        Route("POST", "/sdk/v1/merchant/kyc/documents") { call ->
            val bytes = runCatching { Base64.getDecoder().decode(call.required("contentBase64")) }.getOrNull()
                ?.takeIf { it.isNotEmpty() } ?: refuse(400, "INVALID_DOCUMENT", "The document is not valid base64.")
            val doc = JSONObject().put("documentId", s.newId("DOC")).put("docType", call.required("docType"))
                .put("fileName", call.text("fileName")).put("sizeBytes", bytes.size).put("status", "PENDING_REVIEW")
            s.business(call.account).documents += doc
            json(doc, 201)
        },
        Route("GET", "/sdk/v1/merchant/transactions/requery") { call ->
            val b = s.business(call.account)
            val t = tx(b, call.query["reference"], call.query["rrn"])
                ?: return@Route json(JSONObject().put("found", false).put("partnerId", b.partnerId).put("reference", call.query["reference"].orEmpty()))
            json(JSONObject().put("found", true).put("partnerId", b.partnerId).put("source", "CARD").put("reference", t.getString("reference"))
                .put("rrn", t.getString("rrn")).put("amountMinor", t.getLong("amountMinor")).put("currency", "566").put("status", t.getString("status"))
                .put("settledToWallet", t.getBoolean("settledToWallet")).put("settlementReference", t.getString("txId"))
                .put("confirmation", "${t.getString("status")} ${t.getString("responseCode")}").put("timestampEpochSeconds", t.getLong("timestampEpochSeconds")))
        },
        Route("GET", "/sdk/v1/merchant/transactions") { call ->
            val days = call.query["days"]?.toLongOrNull()
            val since = if (days != null) s.nowSec() - days * 86_400 else 0
            val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 300
            json(jsonArray(s.business(call.account).transactions.filter { it.getLong("timestampEpochSeconds") >= since }.reversed().take(limit)))
        },
        Route("GET", "/sdk/v1/merchant/disputes") { call -> json(jsonArray(s.business(call.account).disputes)) },
        Route("POST", "/sdk/v1/merchant/disputes") { call ->
            val b = s.business(call.account)
            val t = tx(b, call.required("reference"), call.text("rrn")) ?: refuse(404, "TRANSACTION_NOT_FOUND", "No transaction with that reference.")
            val amount = call.body.optLong("amountMinor", 0)
            if (amount <= 0 || amount > t.getLong("amountMinor")) refuse(400, "INVALID_AMOUNT", "The disputed amount must be within the transaction amount.")
            if (b.disputes.any { it.getString("reference") == t.getString("reference") && it.getString("status") == "OPEN" }) {
                refuse(409, "DISPUTE_EXISTS", "A dispute is already open for this transaction.")
            }
            val hold = minOf(amount, b.availableMinor - b.heldMinor).coerceAtLeast(0)
            b.heldMinor += hold
            val d = JSONObject().put("disputeId", s.newId("DSP")).put("reference", t.getString("reference")).put("rrn", t.getString("rrn"))
                .put("amountMinor", amount).put("rail", call.required("rail")).put("reasonCode", call.required("reasonCode"))
                .put("description", call.text("description")).put("status", "OPEN").put("holdAmountMinor", hold)
                .put("resolutionNote", "").put("createdAtEpochSeconds", s.nowSec())
            b.disputes.add(0, d)
            json(d, 201)
        },
        Route("GET", "/sdk/v1/merchant/devices") { call -> json(jsonArray(s.business(call.account).devices)) },
        Route("POST", "/sdk/v1/merchant/devices/{fp}/approve") { call ->
            call.need("settings")
            val d = s.business(call.account).devices.firstOrNull { it.getString("fingerprint") == call.params["fp"] } ?: refuse(404, "NOT_FOUND", "No such device.")
            json(d.put("status", "BOUND").put("approvedBy", call.account.email).put("updatedAtEpochSeconds", s.nowSec()))
        },
        Route("DELETE", "/sdk/v1/merchant/devices/{fp}") { call ->
            call.need("settings")
            if (!s.business(call.account).devices.removeIf { it.getString("fingerprint") == call.params["fp"] }) refuse(404, "NOT_FOUND", "No such device.")
            json(JSONObject().put("released", true))
        },
        Route("GET", "/sdk/v1/merchant/sub-accounts/reconciliation") { call ->
            val b = s.business(call.account)
            val consolidated = b.availableMinor + subsTotal(b)
            json(JSONObject().put("partnerId", b.partnerId).put("mainAvailableMinor", b.availableMinor).put("subAccountsTotalMinor", subsTotal(b))
                .put("consolidatedAvailableMinor", consolidated).put("totalCardCreditsMinor", b.totalCreditedMinor)
                .put("totalSweptToMainMinor", b.subAccounts.sumOf { it.sweptToMainMinor }).put("totalTransferOutMinor", b.totalTransferOutMinor)
                .put("discrepancyMinor", b.totalCreditedMinor - b.totalDebitsMinor - consolidated))
        },
        Route("GET", "/sdk/v1/merchant/sub-accounts") { call ->
            val b = s.business(call.account)
            val fp = call.query["deviceFingerprint"]
            // A device filter narrows device sub-accounts to that device; branch sub-accounts belong
            // to no device and stay in every view.
            val subs = b.subAccounts.filter { fp == null || it.scopeType != "DEVICE" }
            json(JSONObject().put("partnerId", b.partnerId).put("businessName", call.account.businessName).put("role", call.account.role)
                .put("consolidatedAvailableMinor", b.availableMinor - b.heldMinor + subsTotal(b)).put("consolidatedPendingMinor", 0)
                .put("mainAccount", mainJson(b)).put("subAccounts", jsonArray(subs.map { subJson(b, it) }))
                .put("recentMovements", jsonArray(b.movements.reversed().take(50))).put("pinConfigured", b.pinHash != null))
        },
        Route("POST", "/sdk/v1/merchant/sub-accounts") { call ->
            call.need("wallet")
            val b = s.business(call.account)
            val label = call.required("label")
            if (b.subAccounts.any { it.label.equals(label, ignoreCase = true) }) refuse(409, "LABEL_EXISTS", "A sub-account is already called $label.")
            val sa = SubAccount(s.newId("SA"), label, "BRANCH", "99" + s.digits(8))
            b.subAccounts += sa
            json(subJson(b, sa), 201)
        },
        Route("POST", "/sdk/v1/merchant/sub-accounts/transfer") { call ->
            call.need("wallet")
            val b = s.business(call.account)
            authorize(call, b, passwordWhenNoPin = false)
            transfer(call, b, call.required("fromAccountId"), call.required("toAccountId"), call.body.optLong("amountMinor", 0), "INTERNAL_TRANSFER")
        },
        Route("POST", "/sdk/v1/merchant/sub-accounts/{id}/sweep") { call ->
            call.need("wallet")
            val b = s.business(call.account)
            val sa = sub(b, call.params.getValue("id"))
            authorize(call, b, passwordWhenNoPin = false)
            transfer(call, b, sa.id, b.mainId, call.body.optLong("amountMinor", sa.availableMinor), "SWEEP")
        },
        Route("PUT", "/sdk/v1/merchant/sub-accounts/{id}/config") { call ->
            call.need("wallet")
            val b = s.business(call.account)
            val sa = sub(b, call.params.getValue("id"))
            call.text("sweepMode").takeIf { it.isNotEmpty() }?.let {
                if (it !in setOf("MANUAL", "DAILY", "THRESHOLD")) refuse(400, "INVALID_SWEEP_MODE", "Sweep mode is MANUAL, DAILY or THRESHOLD.")
                sa.sweepMode = it
            }
            if (call.body.has("sweepThresholdMinor")) sa.sweepThresholdMinor = call.body.getLong("sweepThresholdMinor").coerceAtLeast(0)
            call.body.optJSONArray("enabledServices")?.let { arr -> sa.enabledServices = (0 until arr.length()).map { arr.getString(it) }.toSet() }
            call.text("deviceTransactionPin").takeIf { it.isNotEmpty() }?.let {
                if (!Regex("\\d{4,6}").matches(it)) refuse(400, "INVALID_PIN", "A PIN is 4 to 6 digits.")
                sa.devicePinHash = s.hash(it)
            }
            json(subJson(b, sa))
        },
        Route("GET", "/sdk/v1/merchant/security/pin/status") { call ->
            val b = s.business(call.account)
            json(JSONObject().put("pinConfigured", b.pinHash != null).put("lockedUntilEpochSeconds", b.pinLockedUntilSec).put("pinLengthHint", 4))
        },
        Route("POST", "/sdk/v1/merchant/security/pin/set") { call ->
            call.need("payouts")
            val b = s.business(call.account)
            val pin = call.required("pin")
            if (!Regex("\\d{4,6}").matches(pin) || pin.toSet().size == 1) refuse(400, "WEAK_PIN", "Use 4 to 6 digits, not all the same.")
            if (b.pinHash != null) {
                val password = call.body.optString("currentPassword")
                if (password.isNotEmpty()) {
                    if (call.account.passwordHash != s.hash(password)) refuse(403, "INVALID_PASSWORD", "The password is not correct.")
                } else checkPin(b, call.text("currentPin"))
            }
            b.pinHash = s.hash(pin)
            json(JSONObject().put("pinConfigured", true).put("lockedUntilEpochSeconds", 0).put("pinLengthHint", pin.length))
        },
        Route("POST", "/sdk/v1/merchant/security/pin/verify") { call ->
            val b = s.business(call.account)
            if (b.pinHash == null) refuse(400, "PIN_NOT_SET", "No transaction PIN is set.")
            checkPin(b, call.required("pin"))
            json(JSONObject().put("verified", true))
        },
        Route("POST", "/sdk/v1/merchant/transactions/verify-or-reverse") { call ->
            val b = s.business(call.account)
            val t = tx(b, call.text("reference"), call.text("rrn"))
                ?: return@Route json(JSONObject().put("found", false).put("reference", call.text("reference"))
                    .put("authoritativeStatus", "NOT_FOUND").put("verifiedAtEpochSeconds", s.nowSec())
                    .put("customerProofText", "No transaction found for ${call.text("reference").ifEmpty { call.text("rrn") }}."))
            var reversed = t.getString("status") == "REVERSED"
            if (call.body.optBoolean("requestReversal") && !reversed) {
                call.need("refunds")
                val net = t.getLong("netMinor")
                val from = t.getString("subAccountId")
                if (balance(b, from) < net) refuse(409, "INSUFFICIENT_FUNDS_FOR_REVERSAL", "The wallet no longer holds this credit.")
                move(b, from, -net, "REVERSAL", "Reversal of ${t.getString("rrn")}", t.getString("reference"))
                b.totalDebitsMinor += net
                t.put("status", "REVERSED").put("settledToWallet", false)
                reversed = true
            }
            val naira = "NGN %,.2f".format(t.getLong("amountMinor") / 100.0)
            json(JSONObject().put("found", true).put("reference", t.getString("reference")).put("rrn", t.getString("rrn"))
                .put("authoritativeStatus", t.getString("status")).put("responseCode", t.getString("responseCode"))
                .put("settledToWallet", t.getBoolean("settledToWallet")).put("reversed", reversed).put("verifiedAtEpochSeconds", s.nowSec())
                .put("customerProofText", "${call.account.businessName}: $naira, ref ${t.getString("reference")}, RRN ${t.getString("rrn")}, ${t.getString("status")}"))
        },
        Route("POST", "/sdk/v1/merchant/shifts/close") { call ->
            call.need("shifts")
            val started = call.body.optLong("startedAtEpochSeconds")
            val closed = call.body.optLong("closedAtEpochSeconds")
            if (closed <= started) refuse(400, "INVALID_SHIFT", "A shift closes after it starts.")
            val shift = JSONObject(call.body.toString()).put("shiftId", s.newId("SHIFT")).put("closedByAccountId", call.account.id)
                .put("varianceMinor", call.body.optLong("declaredCashDropMinor") - call.body.optLong("netExpectedMinor"))
            s.business(call.account).shifts.add(0, shift)
            json(shift, 201)
        },
        Route("GET", "/sdk/v1/merchant/shifts") { call -> json(jsonArray(s.business(call.account).shifts)) },
        Route("GET", "/sdk/v1/merchant/compliance/ndpa-consent") { call ->
            val p = call.account.profile
            json(JSONObject().put("policyVersion", p["ndpaVersion"].orEmpty()).put("requiredPolicyVersion", policy)
                .put("accepted", p["ndpaVersion"] == policy).put("acceptedAtEpochSeconds", p["ndpaAt"]?.toLong() ?: 0))
        },
        Route("POST", "/sdk/v1/merchant/compliance/ndpa-consent") { call ->
            val version = call.text("policyVersion").ifEmpty { policy }
            if (version != policy) refuse(409, "POLICY_VERSION_MISMATCH", "The current privacy policy is $policy.")
            if (listOf("locationDisclosureAccepted", "biometricDisclosureAccepted", "kycDisclosureAccepted").any { !call.body.optBoolean(it) }) {
                refuse(400, "DISCLOSURES_REQUIRED", "Every disclosure must be accepted.")
            }
            call.account.profile["ndpaVersion"] = version
            call.account.profile["ndpaAt"] = s.nowSec().toString()
            json(JSONObject().put("policyVersion", version).put("requiredPolicyVersion", policy).put("accepted", true).put("acceptedAtEpochSeconds", s.nowSec()))
        },
        Route("GET", "/sdk/v1/merchant/reports/eod_settlement") { call ->
            call.need("reports")
            val b = s.business(call.account)
            val rows = statementRows(b)
            val header = listOf("time_utc", "account", "entry_type", "reference", "amount_minor", "fee_minor", "balance_after_minor")
            val date = LocalDate.ofInstant(Instant.ofEpochMilli(s.nowMs()), ZoneOffset.UTC)
            val name = "eod_settlement_${b.partnerId}_$date"
            val (bytes, type, ext) = when (call.query["format"]) {
                "csv" -> Triple((listOf(header) + rows).joinToString("") { it.joinToString(",") + "\r\n" }.toByteArray(), "text/csv", "csv")
                "pdf" -> Triple(pdf(listOf("End-of-day statement ${call.account.businessName} $date", header.joinToString("  ")) +
                    rows.map { it.joinToString("  ") } + "Net movement: ${rows.sumOf { it[4].toLong() }} kobo"), "application/pdf", "pdf")
                else -> refuse(400, "INVALID_FORMAT", "format is csv or pdf.")
            }
            Reply(200, bytes, type, mapOf("Content-Disposition" to "attachment; filename=\"$name.$ext\""))
        },
    )
}

/** A one-page PDF 1.4 document showing [lines] in Courier, with a correct cross-reference table. */
internal fun pdf(lines: List<String>): ByteArray {
    fun esc(s: String) = s.map { if (it.code in 32..126) it else '?' }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    val shown = lines.take(70)
    val text = "BT /F1 8 Tf 10 TL 36 806 Td\n" + shown.joinToString("") { "(${esc(it)}) Tj T*\n" } + "ET"
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>",
        "<< /Length ${text.length} >>\nstream\n$text\nendstream",
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.US_ASCII)
}
