/*
 * Wraps the merchant control server's JSON endpoints for the wallet, payouts, banks, KYC,
 * transactions, disputes, devices, sub-accounts and transaction PIN. Each public call builds a
 * JSON payload or query string and hands it to the private request function. That function
 * performs one blocking HttpURLConnection exchange and sorts it into Success, HttpError or
 * TransportFailure. mapOutcome, or an inline when, turns that into WalletApiResult and runs an
 * endpoint-specific parser only on a 2xx body. Parsers mostly use opt-style getters with
 * fallbacks, so absent fields become empty strings, zero or fixed defaults. The object keeps no
 * state between calls: every call opens and disconnects its own connection.
 */
package ng.com.gwabs.merchant.tms

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client for `/sdk/v1/merchant/wallet`, payouts, banks, and bank verify.
 */
object MerchantWalletClient {
    /**
     * Read timeout for calls that move money out: the default for withdraw and always used by
     * transferOutToBank. The connect timeout stays at TIMEOUT_MS even when this is passed, so only
     * waiting for the response is extended.
     */
    const val PAYOUT_TIMEOUT_MS = 60_000

    /**
     * Always used as the connect timeout in request, and the default read timeout for every call
     * that does not pass its own.
     */
    private const val TIMEOUT_MS = 12_000

    /**
     * readTimeoutMs only changes how long request waits for the response; the connect timeout
     * stays TIMEOUT_MS.
     */
    fun fetchWallet(
        baseUrl: String,
        sessionToken: String,
        readTimeoutMs: Int = TIMEOUT_MS,
    ): WalletApiResult<MerchantWalletSnapshot> {
        // The return inside the lambda leaves fetchWallet itself, which is allowed because
        // mapOutcome is inline. A 2xx body that is not a JSON object therefore becomes an Error
        // with only a message rather than an Ok.
        return mapOutcome(request("GET", baseUrl, "/sdk/v1/merchant/wallet", null, sessionToken, readTimeoutMs)) { body ->
            parseWalletSnapshot(body) ?: return WalletApiResult.Error("Invalid wallet response.")
        }
    }

    /**
     * Sends no session token, so no Authorization header goes out. It matches the outcome directly
     * instead of using mapOutcome, so a transport failure's timedOut flag is not copied into the
     * Error. parseBanks never fails: a 2xx body that is not a JSON array yields Ok with an empty
     * list.
     */
    fun fetchSupportedBanks(baseUrl: String): WalletApiResult<List<MerchantBankItem>> =
        when (val outcome = request("GET", baseUrl, "/sdk/v1/merchant/banks", null, sessionToken = null)) {
            is HttpOutcome.Success -> WalletApiResult.Ok(parseBanks(outcome.body))
            is HttpOutcome.HttpError -> outcome.toError()
            is HttpOutcome.TransportFailure -> WalletApiResult.Error(outcome.message)
        }

    fun verifyBankAccount(
        baseUrl: String,
        sessionToken: String,
        bankCode: String,
        accountNumber: String,
    ): WalletApiResult<BankVerifyOutcome> {
        // Both fields are trimmed, so " 0123456789 " is sent as "0123456789".
        val payload =
            JSONObject()
                .put("bankCode", bankCode.trim())
                .put("accountNumber", accountNumber.trim())
                .toString()
        return mapOutcome(
            request(
                "POST",
                baseUrl,
                "/sdk/v1/merchant/wallet/verify-bank",
                payload,
                sessionToken,
            ),
        ) { body ->
            parseBankVerify(body) ?: return WalletApiResult.Error("Could not parse bank verification response.")
        }
    }

    /**
     * Returns the server's resolved account name and any hold time, not the full wallet, so
     * callers that need fresh balances must call fetchWallet again.
     */
    fun saveSettlementBank(
        baseUrl: String,
        sessionToken: String,
        bankCode: String,
        accountNumber: String,
        settlementCycle: String,
        password: String,
    ): WalletApiResult<SavedSettlementBankResult> {
        // settlementCycle is trimmed and upper-cased, so " daily " is sent as "DAILY". The
        // password is passed through untouched, so its spaces count.
        val payload =
            JSONObject()
                .put("bankCode", bankCode.trim())
                .put("accountNumber", accountNumber.trim())
                .put("settlementCycle", settlementCycle.trim().uppercase())
                .put("password", password)
                .toString()
        return mapOutcome(
            request(
                "PUT",
                baseUrl,
                "/sdk/v1/merchant/wallet/settlement-bank",
                payload,
                sessionToken,
            ),
        ) { body ->
            val root = runCatching { JSONObject(body) }.getOrNull()
            // Any 2xx counts as saved. If the body is not a JSON object, the result still comes
            // back Ok, with an empty account name and a hold of 0.
            SavedSettlementBankResult(
                accountName = root?.let { optNullableString(it, "settlementAccountName") }.orEmpty(),
                holdUntilEpochSeconds = root?.optLong("settlementHoldUntilEpochSeconds", 0L) ?: 0L,
            )
        }
    }

    /**
     * Defaults to the longer payout read timeout. request gives a timeout on this exact POST path
     * its own "status is pending" message, and the error carries timedOut = true.
     */
    fun withdraw(
        baseUrl: String,
        sessionToken: String,
        amountMinor: Long,
        narration: String,
        idempotencyKey: String,
        readTimeoutMs: Int = PAYOUT_TIMEOUT_MS,
        password: String? = null,
    ): WalletApiResult<MerchantPayoutItem> {
        val payload =
            JSONObject()
                .put("amountMinor", amountMinor)
                .put("narration", narration.trim())
                .put("idempotencyKey", idempotencyKey.trim())
                .apply {
                    // A null or blank password leaves the field out entirely rather than sending
                    // an empty string.
                    if (!password.isNullOrBlank()) put("password", password)
                }
                .toString()
        // The idempotencyKey is trimmed before sending, so a retry after a timeout must reuse the
        // same key text for the server to recognise it as the same withdrawal.
        return mapOutcome(
            request(
                "POST",
                baseUrl,
                "/sdk/v1/merchant/wallet/withdraw",
                payload,
                sessionToken,
                readTimeoutMs,
            ),
        ) { body ->
            parsePayoutObject(runCatching { JSONObject(body) }.getOrNull())
                ?: return WalletApiResult.Error("Invalid withdrawal response.")
        }
    }

    /**
     * Delegates to verifyTier1KycDetailed and keeps only the banner text. An Error passes through
     * unchanged, including its code and reason.
     */
    fun verifyTier1Kyc(
        baseUrl: String,
        sessionToken: String,
        fullName: String,
        bvn: String?,
        nin: String?,
    ): WalletApiResult<String> =
        when (val detailed = verifyTier1KycDetailed(baseUrl, sessionToken, fullName, bvn, nin)) {
            is WalletApiResult.Ok -> WalletApiResult.Ok(detailed.data.banner)
            is WalletApiResult.Error -> detailed
        }

    /**
     * Submits tier-1 identity data and derives the effective tier and a display banner from the
     * server's kycTier and submission.status fields.
     */
    fun verifyTier1KycDetailed(
        baseUrl: String,
        sessionToken: String,
        fullName: String,
        bvn: String?,
        nin: String?,
    ): WalletApiResult<Tier1KycOutcome> {
        val payload =
            JSONObject()
                .put("fullName", fullName.trim())
                .apply {
                    // Blank identifiers are omitted, so with both bvn and nin blank the payload
                    // carries only fullName.
                    if (!bvn.isNullOrBlank()) put("bvn", bvn.trim())
                    if (!nin.isNullOrBlank()) put("nin", nin.trim())
                }
                .toString()
        return mapOutcome(
            request(
                "POST",
                baseUrl,
                "/sdk/v1/merchant/kyc/verify-tier1",
                payload,
                sessionToken,
            ),
        ) { body ->
            val root = runCatching { JSONObject(body) }.getOrNull()
            // Empty when the body is not JSON or has no kycTier, which the tier rules below treat
            // as "not reported".
            val tierRaw = root?.let { optNullableString(it, "kycTier") }.orEmpty()
            val status =
                root?.optJSONObject("submission")?.let { optNullableString(it, "status") }.orEmpty()
            // Status matching ignores case, so "approved_auto" counts as approved.
            val approved = status.equals("APPROVED", ignoreCase = true) || status.equals("APPROVED_AUTO", ignoreCase = true)
            val tier =
                when {
                    // An approval overrides a missing or TIER_0 tier. For example, status
                    // "APPROVED" with kycTier "TIER_0" gives TIER_1, status "PENDING" with kycTier
                    // "TIER_2" gives TIER_2, and status "PENDING" with no kycTier gives TIER_0.
                    approved && (tierRaw.isBlank() || tierRaw.equals("TIER_0", ignoreCase = true)) -> "TIER_1"
                    tierRaw.isNotBlank() -> tierRaw
                    approved -> "TIER_1"
                    else -> "TIER_0"
                }
            // For instance, tier TIER_1 and status APPROVED give "KYC updated: TIER_1 (APPROVED)".
            // With no status, the parenthesised part is dropped.
            val banner =
                if (status.isNotBlank()) {
                    "KYC updated: $tier ($status)"
                } else {
                    "KYC updated: $tier"
                }
            // Limits fall back to -1, not 0, when absent or when the body is unparseable, so
            // callers can tell "not reported" apart from a real zero limit.
            Tier1KycOutcome(
                banner = banner,
                effectiveTier = tier,
                submissionStatus = status,
                singleLimitMinor = root?.optLong("singleLimitMinor", -1L) ?: -1L,
                dailyLimitMinor = root?.optLong("dailyLimitMinor", -1L) ?: -1L,
            )
        }
    }

    fun uploadKycDocument(
        baseUrl: String,
        sessionToken: String,
        docType: String,
        fileName: String,
        contentBase64: String,
    ): WalletApiResult<String> {
        // A blank fileName is replaced with "document.pdf". The base64 content is only trimmed; it
        // is sent exactly as given.
        val payload =
            JSONObject()
                .put("docType", docType.trim())
                .put("fileName", fileName.trim().ifBlank { "document.pdf" })
                .put("contentBase64", contentBase64.trim())
                .toString()
        // The body of a 2xx reply is ignored and a fixed confirmation string is returned.
        return mapOutcome(
            request(
                "POST",
                baseUrl,
                "/sdk/v1/merchant/kyc/documents",
                payload,
                sessionToken,
            ),
        ) {
            "Document uploaded for manual Northwind staff compliance review."
        }
    }

    fun requeryTransaction(
        baseUrl: String,
        sessionToken: String,
        reference: String?,
        rrn: String?,
    ): WalletApiResult<MerchantRequeryOutcome> {
        // Each non-blank key is trimmed and form-encoded, then joined with "&". For example,
        // reference "AB 12" and rrn null give "?reference=AB+12". If both are blank the query is
        // empty and the endpoint is called with no parameters.
        val query =
            buildList {
                if (!reference.isNullOrBlank()) {
                    add("reference=${java.net.URLEncoder.encode(reference.trim(), "UTF-8")}")
                }
                if (!rrn.isNullOrBlank()) {
                    add("rrn=${java.net.URLEncoder.encode(rrn.trim(), "UTF-8")}")
                }
            }.takeIf { it.isNotEmpty() }?.joinToString("&")?.let { "?$it" }.orEmpty()
        // A 2xx body that is not a JSON object leaves this function early with an "Invalid requery
        // response." Error, via the inline lambda's return.
        return mapOutcome(
            request("GET", baseUrl, "/sdk/v1/merchant/transactions/requery$query", null, sessionToken),
        ) { body ->
            parseRequery(body) ?: return WalletApiResult.Error("Invalid requery response.")
        }
    }

    fun fetchCloudTransactions(
        baseUrl: String,
        sessionToken: String,
        days: Int? = null,
        limit: Int = 300,
    ): WalletApiResult<List<MerchantCloudTransactionItem>> {
        // days is sent only when positive. limit is always sent and clamped to 1..500, so limit 0
        // becomes 1 and 1000 becomes 500; the query therefore always starts with "?".
        val params =
            buildList {
                if (days != null && days > 0) add("days=$days")
                add("limit=${limit.coerceIn(1, 500)}")
            }.joinToString("&").let { "?$it" }
        // Like fetchSupportedBanks, this bypasses mapOutcome, so timedOut is not preserved. A 2xx
        // body that is not a JSON array gives an empty list, not an error.
        return when (
            val outcome = request("GET", baseUrl, "/sdk/v1/merchant/transactions$params", null, sessionToken)
        ) {
            is HttpOutcome.Success -> WalletApiResult.Ok(parseCloudTransactions(outcome.body))
            is HttpOutcome.HttpError -> outcome.toError()
            is HttpOutcome.TransportFailure -> WalletApiResult.Error(outcome.message)
        }
    }

    /**
     * Lists disputes. Non-array bodies give an empty list, and non-object entries are skipped by
     * parseDisputeObject.
     */
    fun fetchDisputes(
        baseUrl: String,
        sessionToken: String,
    ): WalletApiResult<List<MerchantDisputeItem>> =
        when (val outcome = request("GET", baseUrl, "/sdk/v1/merchant/disputes", null, sessionToken)) {
            is HttpOutcome.Success -> WalletApiResult.Ok(parseDisputes(outcome.body))
            is HttpOutcome.HttpError -> outcome.toError()
            is HttpOutcome.TransportFailure -> WalletApiResult.Error(outcome.message)
        }

    /**
     * Opens a dispute and returns the server's record of it. rrn is optional; every other text
     * field is trimmed and always sent.
     */
    fun openDispute(
        baseUrl: String,
        sessionToken: String,
        reference: String,
        rrn: String?,
        amountMinor: Long,
        rail: String,
        reasonCode: String,
        description: String,
    ): WalletApiResult<MerchantDisputeItem> {
        val payload =
            JSONObject()
                .put("reference", reference.trim())
                .apply {
                    // A blank rrn is left out instead of being sent as an empty string.
                    if (!rrn.isNullOrBlank()) put("rrn", rrn.trim())
                }
                .put("amountMinor", amountMinor)
                .put("rail", rail.trim())
                .put("reasonCode", reasonCode.trim())
                .put("description", description.trim())
                .toString()
        // The created dispute is parsed from the 2xx body. A body that is not a JSON object
        // returns an Error from openDispute via the inline lambda.
        return mapOutcome(
            request("POST", baseUrl, "/sdk/v1/merchant/disputes", payload, sessionToken),
        ) { body ->
            parseDisputeObject(runCatching { JSONObject(body) }.getOrNull())
                ?: return WalletApiResult.Error("Invalid dispute response.")
        }
    }

    /**
     * Lists devices. An unparseable body yields an empty list, and non-object entries are skipped.
     */
    fun fetchDevices(
        baseUrl: String,
        sessionToken: String,
    ): WalletApiResult<List<MerchantDeviceItem>> =
        when (val outcome = request("GET", baseUrl, "/sdk/v1/merchant/devices", null, sessionToken)) {
            is HttpOutcome.Success -> WalletApiResult.Ok(parseDevices(outcome.body))
            is HttpOutcome.HttpError -> outcome.toError()
            is HttpOutcome.TransportFailure -> WalletApiResult.Error(outcome.message)
        }

    /**
     * The fingerprint is embedded in the path, so it is trimmed and form-encoded first; a space
     * becomes "+", and "/" is escaped so it cannot add path segments.
     */
    fun approveDevice(
        baseUrl: String,
        sessionToken: String,
        fingerprint: String,
    ): WalletApiResult<Unit> {
        val encoded = java.net.URLEncoder.encode(fingerprint.trim(), "UTF-8")
        // Sends "{}" rather than null so that request writes a JSON body with its Content-Type and
        // Content-Length. The 2xx body is ignored.
        return when (
            val outcome = request("POST", baseUrl, "/sdk/v1/merchant/devices/$encoded/approve", "{}", sessionToken)
        ) {
            is HttpOutcome.Success -> WalletApiResult.Ok(Unit)
            is HttpOutcome.HttpError -> outcome.toError()
            is HttpOutcome.TransportFailure -> WalletApiResult.Error(outcome.message)
        }
    }

    /**
     * Removes a device by fingerprint using DELETE with no body. The same path encoding applies as
     * in approveDevice.
     */
    fun releaseDevice(
        baseUrl: String,
        sessionToken: String,
        fingerprint: String,
    ): WalletApiResult<Unit> {
        val encoded = java.net.URLEncoder.encode(fingerprint.trim(), "UTF-8")
        return when (
            val outcome = request("DELETE", baseUrl, "/sdk/v1/merchant/devices/$encoded", null, sessionToken)
        ) {
            is HttpOutcome.Success -> WalletApiResult.Ok(Unit)
            is HttpOutcome.HttpError -> outcome.toError()
            is HttpOutcome.TransportFailure -> WalletApiResult.Error(outcome.message)
        }
    }

    fun fetchWalletHierarchy(
        baseUrl: String,
        token: String,
        deviceFingerprint: String? = null,
    ): WalletApiResult<MerchantWalletHierarchySnapshot> {
        // The device filter is added only when the trimmed fingerprint is non-blank, and it is
        // encoded with UTF-8 form encoding.
        val query = deviceFingerprint?.trim()?.takeIf { it.isNotBlank() }
            ?.let { "?deviceFingerprint=${URLEncoder.encode(it, StandardCharsets.UTF_8.name())}" }
            .orEmpty()
        // parseWalletHierarchy expects a JSON object with a mainAccount object. It has no
        // runCatching guard, so its JSON exceptions are raised from this call rather than turned
        // into an Error.
        return mapOutcome(
            request(
                "GET",
                baseUrl,
                "/sdk/v1/merchant/sub-accounts$query",
                null,
                token,
            ),
        ) { body -> parseWalletHierarchy(body) }
    }

    fun createBranchSubAccount(
        baseUrl: String,
        token: String,
        label: String,
    ): WalletApiResult<MerchantSubAccountItem> {
        // Only the trimmed label is sent; the server returns the new sub-account, which is read
        // with the shared parseSubAccount mapping.
        val payload = JSONObject().put("label", label.trim()).toString()
        return mapOutcome(
            request("POST", baseUrl, "/sdk/v1/merchant/sub-accounts", payload, token),
        ) { body -> parseSubAccount(JSONObject(body)) }
    }

    /**
     * Moves funds between two of the merchant's own accounts. Account ids and idempotencyKey are
     * sent as given, while narration and PIN are trimmed.
     */
    fun moveBetweenAccounts(
        baseUrl: String,
        token: String,
        fromAccountId: String,
        toAccountId: String,
        amountMinor: Long,
        narration: String,
        idempotencyKey: String,
        transactionPin: String? = null,
        password: String? = null,
    ): WalletApiResult<SubAccountTransferOutcome> {
        val payload =
            JSONObject()
                .put("fromAccountId", fromAccountId)
                .put("toAccountId", toAccountId)
                .put("amountMinor", amountMinor)
                .put("narration", narration.trim())
                .put("idempotencyKey", idempotencyKey)
                .apply {
                    // PIN and password are each optional and omitted when blank. The password is
                    // never trimmed.
                    if (!transactionPin.isNullOrBlank()) put("transactionPin", transactionPin.trim())
                    if (!password.isNullOrBlank()) put("password", password)
                }
                .toString()
        return mapOutcome(
            request("POST", baseUrl, "/sdk/v1/merchant/sub-accounts/transfer", payload, token),
        ) { body ->
            val o = JSONObject(body)
            // Fields missing from the reply default to "" or 0. fromAvailableMinor and
            // toAvailableMinor are the balances the server reports after the move.
            SubAccountTransferOutcome(
                reference = o.optString("reference"),
                fromAccountId = o.optString("fromAccountId"),
                toAccountId = o.optString("toAccountId"),
                amountMinor = o.optLong("amountMinor", 0L),
                fromAvailableMinor = o.optLong("fromAvailableMinor", 0L),
                toAvailableMinor = o.optLong("toAvailableMinor", 0L),
            )
        }
    }

    /**
     * Sends money from the main wallet or a named source account to an external bank account and
     * returns the payout record.
     */
    fun transferOutToBank(
        baseUrl: String,
        token: String,
        sourceAccountId: String?,
        bankCode: String,
        accountNumber: String,
        accountName: String?,
        amountMinor: Long,
        narration: String,
        idempotencyKey: String,
        transactionPin: String? = null,
        password: String? = null,
    ): WalletApiResult<MerchantPayoutItem> {
        val payload =
            JSONObject()
                .put("bankCode", bankCode)
                .put("accountNumber", accountNumber)
                .put("amountMinor", amountMinor)
                .put("narration", narration.trim())
                .put("idempotencyKey", idempotencyKey)
                .apply {
                    // sourceAccountId and accountName are optional; leaving them out omits the
                    // keys instead of sending empty values.
                    if (!sourceAccountId.isNullOrBlank()) put("sourceAccountId", sourceAccountId)
                    if (!accountName.isNullOrBlank()) put("accountName", accountName)
                    if (!transactionPin.isNullOrBlank()) put("transactionPin", transactionPin.trim())
                    if (!password.isNullOrBlank()) put("password", password)
                }
                .toString()
        // Uses the payout read timeout, and request gives a timeout on this POST path its own
        // "pending" message with timedOut = true.
        return mapOutcome(
            request(
                "POST",
                baseUrl,
                "/sdk/v1/merchant/wallet/transfer-out",
                payload,
                token,
                timeoutMs = PAYOUT_TIMEOUT_MS,
            ),
        ) { body -> parsePayoutObject(JSONObject(body)) ?: throw IOException("Malformed transfer response") }
    }

    /**
     * Reads PIN configuration and lockout state via parsePinStatus, which defaults the length hint
     * to 4.
     */
    fun fetchPinStatus(
        baseUrl: String,
        token: String,
    ): WalletApiResult<MerchantPinStatusItem> =
        mapOutcome(
            request(
                "GET",
                baseUrl,
                "/sdk/v1/merchant/security/pin/status",
                null,
                token,
            ),
        ) { body -> parsePinStatus(body) }

    /**
     * Sets or changes the transaction PIN. The new PIN is always sent trimmed; currentPin and
     * currentPassword are added only when non-blank.
     */
    fun setTransactionPin(
        baseUrl: String,
        token: String,
        pin: String,
        currentPin: String? = null,
        currentPassword: String? = null,
    ): WalletApiResult<MerchantPinStatusItem> {
        val payload =
            JSONObject()
                .put("pin", pin.trim())
                .apply {
                    if (!currentPin.isNullOrBlank()) put("currentPin", currentPin.trim())
                    if (!currentPassword.isNullOrBlank()) put("currentPassword", currentPassword)
                }
                .toString()
        return mapOutcome(
            request("POST", baseUrl, "/sdk/v1/merchant/security/pin/set", payload, token),
        ) { body -> parsePinStatus(body) }
    }

    /**
     * Ok(true) only when the 2xx body has "verified": true. A 2xx without the flag yields
     * Ok(false), while a wrong PIN reported by an HTTP error code comes back as an Error.
     */
    fun verifyTransactionPin(
        baseUrl: String,
        token: String,
        pin: String,
    ): WalletApiResult<Boolean> {
        val payload = JSONObject().put("pin", pin.trim()).toString()
        return mapOutcome(
            request("POST", baseUrl, "/sdk/v1/merchant/security/pin/verify", payload, token),
        ) { body -> JSONObject(body).optBoolean("verified", false) }
    }

    /**
     * Public so cached wallet JSON can be parsed without a request. It returns null only when the
     * text is not a JSON object.
     */
    fun parseWalletSnapshot(json: String): MerchantWalletSnapshot? {
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
        // Missing sections are replaced with empty JSON values, so every later lookup falls back
        // to its default instead of needing null checks.
        val wallet = root.optJSONObject("wallet") ?: JSONObject()
        val fee = root.optJSONObject("feeProfile") ?: JSONObject()
        val ledgerArr = root.optJSONArray("ledger") ?: JSONArray()
        val payoutsArr = root.optJSONArray("payouts") ?: JSONArray()
        val ledger =
            buildList {
                for (i in 0 until ledgerArr.length()) {
                    // Array slots that are not objects are skipped, so the ledger can be shorter
                    // than the raw array.
                    val o = ledgerArr.optJSONObject(i) ?: continue
                    add(
                        MerchantLedgerEntryItem(
                            entryId = optNullableString(o, "entryId").orEmpty(),
                            entryType = optNullableString(o, "entryType").orEmpty(),
                            amountMinor = o.optLong("amountMinor", 0L),
                            feeMinor = o.optLong("feeMinor", 0L),
                            balanceAfterMinor = o.optLong("balanceAfterMinor", 0L),
                            reference = optNullableString(o, "reference").orEmpty(),
                            description = optNullableString(o, "description").orEmpty(),
                            timestampEpochSeconds = o.optLong("timestampEpochSeconds", 0L),
                        ),
                    )
                }
            }
        val payouts =
            buildList {
                for (i in 0 until payoutsArr.length()) {
                    // optJSONObject yields null for non-object slots, and parsePayoutObject turns
                    // that into null, which let skips.
                    parsePayoutObject(payoutsArr.optJSONObject(i))?.let(::add)
                }
            }
        // Top-level fields win over nested ones. partnerId falls back to wallet.partnerId.
        // withdrawableMinor and consolidatedAvailableMinor fall back to wallet.availableMinor, so
        // a body with only wallet.availableMinor = 5000 gives 5000 for all three. Missing kycTier
        // defaults to TIER_1, kybStatus to UNVERIFIED and settlementCycle to INSTANT.
        return MerchantWalletSnapshot(
            partnerId = optNullableString(root, "partnerId") ?: optNullableString(wallet, "partnerId").orEmpty(),
            kycTier = optNullableString(root, "kycTier") ?: "TIER_1",
            kybStatus = optNullableString(root, "kybStatus") ?: "UNVERIFIED",
            singleLimitMinor = root.optLong("singleLimitMinor", 0L),
            dailyLimitMinor = root.optLong("dailyLimitMinor", 0L),
            withdrawableMinor = root.optLong("withdrawableMinor", wallet.optLong("availableMinor", 0L)),
            availableMinor = wallet.optLong("availableMinor", 0L),
            pendingMinor = wallet.optLong("pendingMinor", 0L),
            heldMinor = wallet.optLong("heldMinor", 0L),
            totalCreditedMinor = wallet.optLong("totalCreditedMinor", 0L),
            totalSettledMinor = wallet.optLong("totalSettledMinor", 0L),
            totalFeesPaidMinor = wallet.optLong("totalFeesPaidMinor", 0L),
            settlementBankCode = optNullableString(fee, "settlementBankCode").orEmpty(),
            settlementBankName = optNullableString(fee, "settlementBankName").orEmpty(),
            settlementAccountNumber = optNullableString(fee, "settlementAccountNumber").orEmpty(),
            settlementAccountName = optNullableString(fee, "settlementAccountName").orEmpty(),
            settlementCycle = optNullableString(fee, "settlementCycle") ?: "INSTANT",
            settlementHoldUntilEpochSeconds = fee.optLong("settlementHoldUntilEpochSeconds", 0L),
            payoutFlatMinor = fee.optLong("payoutFlatMinor", 0L),
            cardMdrBps = fee.optInt("cardMdrBps", 0),
            emtlEnabled = fee.optBoolean("emtlEnabled", false),
            payouts = payouts,
            ledger = ledger,
            consolidatedAvailableMinor = root.optLong("consolidatedAvailableMinor", wallet.optLong("availableMinor", 0L)),
            subAccountsTotalMinor = root.optLong("subAccountsTotalMinor", 0L),
        )
    }

    /**
     * Builds JSONObject directly, so the body must be a JSON object. A missing pinLengthHint
     * defaults to 4, and a missing lock time defaults to 0.
     */
    internal fun parsePinStatus(json: String): MerchantPinStatusItem {
        val o = JSONObject(json)
        return MerchantPinStatusItem(
            pinConfigured = o.optBoolean("pinConfigured", false),
            lockedUntilEpochSeconds = o.optLong("lockedUntilEpochSeconds", 0L),
            pinLengthHint = o.optInt("pinLengthHint", 4),
        )
    }

    /**
     * mainAccount is read with getJSONObject and every subAccounts and recentMovements slot with
     * getJSONObject, so each must be a JSON object. Only the arrays themselves may be missing, in
     * which case they become empty lists.
     */
    internal fun parseWalletHierarchy(json: String): MerchantWalletHierarchySnapshot {
        val root = JSONObject(json)
        val main = parseSubAccount(root.getJSONObject("mainAccount"))
        val subsArr = root.optJSONArray("subAccounts") ?: JSONArray()
        val subAccounts =
            buildList {
                for (i in 0 until subsArr.length()) {
                    add(parseSubAccount(subsArr.getJSONObject(i)))
                }
            }
        val movArr = root.optJSONArray("recentMovements") ?: JSONArray()
        val movements =
            buildList {
                for (i in 0 until movArr.length()) {
                    val m = movArr.getJSONObject(i)
                    add(
                        SubAccountMovementItem(
                            entryId = m.optString("entryId"),
                            subAccountId = m.optString("subAccountId"),
                            direction = m.optString("direction"),
                            category = m.optString("category"),
                            amountMinor = m.optLong("amountMinor", 0L),
                            balanceAfterMinor = m.optLong("balanceAfterMinor", 0L),
                            counterpartyLabel = m.optString("counterpartyLabel"),
                            reference = m.optString("reference"),
                            narration = m.optString("narration"),
                            createdAtEpochSeconds = m.optLong("createdAtEpochSeconds", 0L),
                        ),
                    )
                }
            }
        // optString's fallback applies only when a key is absent. A missing role therefore reads
        // as OWNER, and missing consolidated totals take the main account's own available and
        // pending amounts.
        return MerchantWalletHierarchySnapshot(
            partnerId = root.optString("partnerId"),
            businessName = root.optString("businessName"),
            role = root.optString("role", "OWNER"),
            consolidatedAvailableMinor = root.optLong("consolidatedAvailableMinor", main.availableMinor),
            consolidatedPendingMinor = root.optLong("consolidatedPendingMinor", main.pendingMinor),
            mainAccount = main,
            subAccounts = subAccounts,
            recentMovements = movements,
            pinConfigured = root.optBoolean("pinConfigured", false),
        )
    }

    /**
     * Shared by the hierarchy, branch-creation and config-update calls, so a change here affects
     * all three results.
     */
    private fun parseSubAccount(o: JSONObject): MerchantSubAccountItem {
        val svcArr = o.optJSONArray("enabledServices") ?: JSONArray()
        val services =
            buildSet {
                for (i in 0 until svcArr.length()) {
                    // Service names are trimmed, empty ones are dropped, and the set removes
                    // duplicates. For example, ["POS", " POS ", ""] becomes {"POS"}.
                    svcArr.optString(i).trim().takeIf { it.isNotEmpty() }?.let(::add)
                }
            }
        return MerchantSubAccountItem(
            subAccountId = o.optString("subAccountId"),
            scopeType = o.optString("scopeType", "DEVICE"),
            label = o.optString("label"),
            deviceFingerprint = optNullableString(o, "deviceFingerprint"),
            deviceSerial = optNullableString(o, "deviceSerial"),
            internalTid = optNullableString(o, "internalTid"),
            availableMinor = o.optLong("availableMinor", 0L),
            pendingMinor = o.optLong("pendingMinor", 0L),
            deviceCardVolumeMinor = o.optLong("deviceCardVolumeMinor", 0L),
            deviceCardCount = o.optInt("deviceCardCount", 0),
            sweepMode = o.optString("sweepMode", "MANUAL").ifBlank { "MANUAL" },
            sweepThresholdMinor = o.optLong("sweepThresholdMinor", 0L),
            totalSweptToMainMinor = o.optLong("totalSweptToMainMinor", 0L),
            enabledServices = services,
            devicePinConfigured = o.optBoolean("devicePinConfigured", false),
            virtualAccountNumber = o.optString("virtualAccountNumber"),
            virtualBankName = o.optString("virtualBankName"),
            virtualAccountName = o.optString("virtualAccountName"),
        )
    }

    /**
     * Moves funds from one sub-account to the main account. A null amountMinor omits the amount.
     */
    fun sweepSubAccountToMain(
        baseUrl: String,
        token: String,
        subAccountId: String,
        amountMinor: Long? = null,
        transactionPin: String? = null,
        password: String? = null,
    ): WalletApiResult<SubAccountTransferOutcome> {
        // Every field is optional, so with no amount, PIN or password the body sent is "{}".
        val payload =
            JSONObject()
                .apply {
                    if (amountMinor != null) put("amountMinor", amountMinor)
                    if (!transactionPin.isNullOrBlank()) put("transactionPin", transactionPin.trim())
                    if (!password.isNullOrBlank()) put("password", password)
                }
                .toString()
        // The id is trimmed and form-encoded because it becomes a path segment.
        val encoded = URLEncoder.encode(subAccountId.trim(), "UTF-8")
        return mapOutcome(
            request("POST", baseUrl, "/sdk/v1/merchant/sub-accounts/$encoded/sweep", payload, token),
        ) { body ->
            val o = JSONObject(body)
            // Read with the same field mapping as moveBetweenAccounts; missing fields become "" or
            // 0.
            SubAccountTransferOutcome(
                reference = o.optString("reference"),
                fromAccountId = o.optString("fromAccountId"),
                toAccountId = o.optString("toAccountId"),
                amountMinor = o.optLong("amountMinor", 0L),
                fromAvailableMinor = o.optLong("fromAvailableMinor", 0L),
                toAvailableMinor = o.optLong("toAvailableMinor", 0L),
            )
        }
    }

    /**
     * Partial update of one sub-account's settings. Each argument left null, or blank for strings,
     * is not sent.
     */
    fun updateSubAccountConfig(
        baseUrl: String,
        token: String,
        subAccountId: String,
        sweepMode: String?,
        sweepThresholdMinor: Long?,
        enabledServices: Set<String>?,
        deviceTransactionPin: String?,
    ): WalletApiResult<MerchantSubAccountItem> {
        // Only supplied settings appear in the payload, so passing everything as null sends "{}".
        val payload =
            JSONObject()
                .apply {
                    if (!sweepMode.isNullOrBlank()) put("sweepMode", sweepMode.trim())
                    if (sweepThresholdMinor != null) put("sweepThresholdMinor", sweepThresholdMinor)
                    if (enabledServices != null) {
                        // An empty set is still sent as an empty array, which differs from null,
                        // where the key is omitted.
                        put("enabledServices", JSONArray().apply { enabledServices.forEach { put(it) } })
                    }
                    // The device PIN is trimmed, and it is omitted when blank.
                    if (!deviceTransactionPin.isNullOrBlank()) {
                        put("deviceTransactionPin", deviceTransactionPin.trim())
                    }
                }
                .toString()
        val encoded = URLEncoder.encode(subAccountId.trim(), "UTF-8")
        return mapOutcome(
            request("PUT", baseUrl, "/sdk/v1/merchant/sub-accounts/$encoded/config", payload, token),
        ) { body -> parseSubAccount(JSONObject(body)) }
    }

    /**
     * Fetches reconciliation totals across the main account and sub-accounts via
     * parseReconciliation.
     */
    fun fetchReconciliation(
        baseUrl: String,
        token: String,
    ): WalletApiResult<SubAccountReconciliationItem> =
        mapOutcome(
            request(
                "GET",
                baseUrl,
                "/sdk/v1/merchant/sub-accounts/reconciliation",
                null,
                token,
            ),
        ) { body -> parseReconciliation(body) }

    /**
     * The body must be a JSON object; every absent figure reads as 0 and partnerId as "".
     */
    internal fun parseReconciliation(json: String): SubAccountReconciliationItem {
        val o = JSONObject(json)
        return SubAccountReconciliationItem(
            partnerId = o.optString("partnerId"),
            mainAvailableMinor = o.optLong("mainAvailableMinor", 0L),
            subAccountsTotalMinor = o.optLong("subAccountsTotalMinor", 0L),
            consolidatedAvailableMinor = o.optLong("consolidatedAvailableMinor", 0L),
            totalCardCreditsMinor = o.optLong("totalCardCreditsMinor", 0L),
            totalSweptToMainMinor = o.optLong("totalSweptToMainMinor", 0L),
            totalTransferOutMinor = o.optLong("totalTransferOutMinor", 0L),
            discrepancyMinor = o.optLong("discrepancyMinor", 0L),
            reconciledAtEpochSeconds = o.optLong("reconciledAtEpochSeconds", 0L),
        )
    }

    /**
     * Sends session-expiry cases to onUnauthorized with a fixed message and every other error to
     * onError with the error's own message.
     */
    fun routeWalletError(
        error: WalletApiResult.Error,
        onUnauthorized: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Only HTTP 401 qualifies, and only when reason is blank, UNAUTHORIZED or SESSION_EXPIRED,
        // compared ignoring case. A 401 with any other reason, or a transport failure with code 0,
        // goes to onError.
        val sessionExpired =
            error.code == 401 &&
                (
                    error.reason.isNullOrBlank() ||
                        error.reason.equals("UNAUTHORIZED", ignoreCase = true) ||
                        error.reason.equals("SESSION_EXPIRED", ignoreCase = true)
                )
        if (sessionExpired) {
            onUnauthorized("Session expired. Sign in again.")
        } else {
            onError(error.message)
        }
    }

    /**
     * Entries that are not objects, or that lack either a code or a name, are dropped. A body that
     * is not a JSON array gives an empty list.
     */
    fun parseBanks(json: String): List<MerchantBankItem> {
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val code = optNullableString(o, "code").orEmpty()
                val name = optNullableString(o, "name").orEmpty()
                if (code.isNotEmpty() && name.isNotEmpty()) {
                    add(MerchantBankItem(code, name))
                }
            }
        }
    }

    /**
     * Returns null only for a body that is not a JSON object. verified and simulated default to
     * false when absent.
     */
    fun parseBankVerify(json: String): BankVerifyOutcome? {
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
        return BankVerifyOutcome(
            bankCode = optNullableString(root, "bankCode").orEmpty(),
            bankName = optNullableString(root, "bankName").orEmpty(),
            accountNumber = optNullableString(root, "accountNumber").orEmpty(),
            accountName = optNullableString(root, "accountName").orEmpty(),
            verified = root.optBoolean("verified", false),
            simulated = root.optBoolean("simulated", false),
        )
    }

    /**
     * Optional identifiers that are blank become null rather than "", so callers can test for
     * presence with a null check. currency falls back to "566" when absent.
     */
    fun parseCloudTransactions(json: String): List<MerchantCloudTransactionItem> {
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(
                    MerchantCloudTransactionItem(
                        txId = optNullableString(o, "txId").orEmpty(),
                        reference = optNullableString(o, "reference").orEmpty(),
                        rrn = optNullableString(o, "rrn")?.takeIf { it.isNotBlank() },
                        stan = optNullableString(o, "stan")?.takeIf { it.isNotBlank() },
                        deviceSerial = optNullableString(o, "deviceSerial").orEmpty(),
                        terminalId = optNullableString(o, "terminalId")?.takeIf { it.isNotBlank() },
                        merchantId = optNullableString(o, "merchantId")?.takeIf { it.isNotBlank() },
                        merchantName = optNullableString(o, "merchantName")?.takeIf { it.isNotBlank() },
                        operatorName = optNullableString(o, "operatorName").orEmpty(),
                        amountMinor = o.optLong("amountMinor", 0L),
                        currency = optNullableString(o, "currency") ?: "566",
                        cardScheme = optNullableString(o, "cardScheme").orEmpty(),
                        accountType = optNullableString(o, "accountType").orEmpty(),
                        maskedPan = optNullableString(o, "maskedPan")?.takeIf { it.isNotBlank() },
                        status = optNullableString(o, "status").orEmpty(),
                        responseCode = optNullableString(o, "responseCode")?.takeIf { it.isNotBlank() },
                        responseMessage = optNullableString(o, "responseMessage")?.takeIf { it.isNotBlank() },
                        timestampEpochSeconds = o.optLong("timestampEpochSeconds", 0L),
                    ),
                )
            }
        }
    }

    /**
     * Non-array bodies give an empty list; each slot goes through parseDisputeObject, which drops
     * non-objects.
     */
    fun parseDisputes(json: String): List<MerchantDisputeItem> {
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                parseDisputeObject(arr.optJSONObject(i))?.let(::add)
            }
        }
    }

    /**
     * Returns null only when the body is not a JSON object. found and settledToWallet default to
     * false, and currency defaults to "566".
     */
    fun parseRequery(json: String): MerchantRequeryOutcome? {
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        return MerchantRequeryOutcome(
            found = o.optBoolean("found", false),
            partnerId = optNullableString(o, "partnerId").orEmpty(),
            source = optNullableString(o, "source").orEmpty(),
            reference = optNullableString(o, "reference").orEmpty(),
            rrn = optNullableString(o, "rrn").orEmpty(),
            amountMinor = o.optLong("amountMinor", 0L),
            currency = optNullableString(o, "currency") ?: "566",
            status = optNullableString(o, "status").orEmpty(),
            settledToWallet = o.optBoolean("settledToWallet", false),
            settlementReference = optNullableString(o, "settlementReference").orEmpty(),
            confirmation = optNullableString(o, "confirmation").orEmpty(),
            timestampEpochSeconds = o.optLong("timestampEpochSeconds", 0L),
        )
    }

    /**
     * Accepts null so callers can pass optJSONObject results straight in; null input gives null
     * output.
     */
    private fun parseDisputeObject(o: JSONObject?): MerchantDisputeItem? {
        if (o == null) return null
        return MerchantDisputeItem(
            disputeId = optNullableString(o, "disputeId").orEmpty(),
            reference = optNullableString(o, "reference").orEmpty(),
            rrn = optNullableString(o, "rrn").orEmpty(),
            amountMinor = o.optLong("amountMinor", 0L),
            rail = optNullableString(o, "rail").orEmpty(),
            reasonCode = optNullableString(o, "reasonCode").orEmpty(),
            description = optNullableString(o, "description").orEmpty(),
            status = optNullableString(o, "status").orEmpty(),
            holdAmountMinor = o.optLong("holdAmountMinor", 0L),
            resolutionNote = optNullableString(o, "resolutionNote").orEmpty(),
            createdAtEpochSeconds = o.optLong("createdAtEpochSeconds", 0L),
        )
    }

    /**
     * A body that is not a JSON array yields an empty list; non-object slots are skipped; every
     * text field defaults to "".
     */
    fun parseDevices(json: String): List<MerchantDeviceItem> {
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(
                    MerchantDeviceItem(
                        fingerprint = optNullableString(o, "fingerprint").orEmpty(),
                        partnerId = optNullableString(o, "partnerId").orEmpty(),
                        status = optNullableString(o, "status").orEmpty(),
                        requestedByEmail = optNullableString(o, "requestedByEmail").orEmpty(),
                        deviceModel = optNullableString(o, "deviceModel").orEmpty(),
                        deviceSerial = optNullableString(o, "deviceSerial").orEmpty(),
                        updatedAtEpochSeconds = o.optLong("updatedAtEpochSeconds", 0L),
                        approvedBy = optNullableString(o, "approvedBy").orEmpty(),
                    ),
                )
            }
        }
    }

    /**
     * Null input gives null. A blank idempotencyKey becomes null, while other text fields become
     * "" when absent.
     */
    private fun parsePayoutObject(o: JSONObject?): MerchantPayoutItem? {
        if (o == null) return null
        return MerchantPayoutItem(
            payoutId = optNullableString(o, "payoutId").orEmpty(),
            idempotencyKey = optNullableString(o, "idempotencyKey")?.takeIf { it.isNotBlank() },
            amountMinor = o.optLong("amountMinor", 0L),
            feeMinor = o.optLong("feeMinor", 0L),
            netAmountMinor = o.optLong("netAmountMinor", 0L),
            bankCode = optNullableString(o, "bankCode").orEmpty(),
            bankName = optNullableString(o, "bankName").orEmpty(),
            accountNumber = optNullableString(o, "accountNumber").orEmpty(),
            accountName = optNullableString(o, "accountName").orEmpty(),
            reference = optNullableString(o, "reference").orEmpty(),
            providerRef = optNullableString(o, "providerRef").orEmpty(),
            status = optNullableString(o, "status").orEmpty(),
            settledAtEpochSeconds = o.optLong("settledAtEpochSeconds", 0L),
            simulated = o.optBoolean("simulated", false),
        )
    }

    /**
     * Marked inline so the parse lambdas can use a bare return to leave the public calling
     * function early. A transport failure gets code 0 and keeps its timedOut flag, which the
     * direct when-expressions elsewhere do not copy.
     */
    private inline fun <T> mapOutcome(
        outcome: HttpOutcome,
        parse: (String) -> T,
    ): WalletApiResult<T> =
        when (outcome) {
            is HttpOutcome.Success -> WalletApiResult.Ok(parse(outcome.body))
            is HttpOutcome.HttpError -> outcome.toError()
            is HttpOutcome.TransportFailure ->
                WalletApiResult.Error(outcome.message, code = 0, timedOut = outcome.timedOut)
        }

    /**
     * Builds the error from the response body: extractMessage picks the text to show, and
     * extractReason keeps the server's machine-readable reason for routeWalletError.
     */
    private fun HttpOutcome.HttpError.toError(): WalletApiResult.Error =
        WalletApiResult.Error(
            message = extractMessage(body, code),
            code = code,
            reason = extractReason(body),
        )

    /**
     * Null when the body is not a JSON object or has no reason field.
     */
    private fun extractReason(body: String): String? {
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return null
        return optNullableString(root, "reason")
    }

    /**
     * Prefers detail, then message. A non-JSON body such as an HTML error page on HTTP 503 yields
     * "Request failed (HTTP 503).", and {"message":"Insufficient funds"} yields that text.
     */
    private fun extractMessage(body: String, code: Int): String {
        val root = runCatching { JSONObject(body) }.getOrNull()
        val detail =
            root?.let { optNullableString(it, "detail") }
                ?: root?.let { optNullableString(it, "message") }
                ?: ""
        // Whitespace-only text also falls back to the generic HTTP message.
        return detail.ifBlank { "Request failed (HTTP $code)." }
    }

    /**
     * Keeps three outcomes apart: a 2xx body, a non-2xx status with its body, and a failure with
     * no usable status, optionally marked as a timeout.
     */
    private sealed interface HttpOutcome {
        data class Success(
            val body: String,
        ) : HttpOutcome

        data class HttpError(
            val code: Int,
            val body: String,
        ) : HttpOutcome

        data class TransportFailure(
            val message: String,
            val timedOut: Boolean = false,
        ) : HttpOutcome
    }

    /**
     * Runs the whole exchange and turns every expected exception into TransportFailure. Callers
     * therefore only see the three outcome types, apart from exceptions thrown later by their own
     * parse lambdas.
     */
    private fun request(
        method: String,
        baseUrl: String,
        path: String,
        jsonBody: String?,
        sessionToken: String?,
        timeoutMs: Int = TIMEOUT_MS,
    ): HttpOutcome {
        // Trailing slashes are stripped so that joining with a path that starts with "/" never
        // produces "//". For example, " base// " becomes "base".
        val base = baseUrl.trim().trimEnd('/')
        // A missing base URL fails at once, without any network access.
        if (base.isBlank()) {
            return HttpOutcome.TransportFailure("Control server URL is not configured.")
        }
        // Declared outside try so finally can disconnect it whether the exchange succeeds or
        // throws.
        var connection: HttpURLConnection? = null
        return try {
            // The payload is encoded once up front, so Content-Length gives the UTF-8 byte count,
            // not the character count; "é" counts as 2 bytes.
            val payloadBytes = jsonBody?.toByteArray(StandardCharsets.UTF_8)
            connection =
                (URL("$base$path").openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    // Connecting is always limited to TIMEOUT_MS; only the read timeout follows
                    // the caller's value.
                    connectTimeout = TIMEOUT_MS
                    readTimeout = timeoutMs
                    doInput = true
                    useCaches = false
                    // Redirects are turned off for every method except GET and HEAD. A 3xx reply
                    // to a write then falls outside 200..299 and is returned as an HttpError.
                    if (!method.equals("GET", ignoreCase = true) && !method.equals("HEAD", ignoreCase = true)) {
                        instanceFollowRedirects = false
                    }
                    setRequestProperty("Accept", "application/json")
                    // Asks the server to close the connection after this one exchange.
                    setRequestProperty("Connection", "close")
                    // A null or blank token sends no Authorization header, which is how the
                    // unauthenticated bank list is requested.
                    if (!sessionToken.isNullOrBlank()) {
                        setRequestProperty("Authorization", "Bearer $sessionToken")
                    }
                    if (payloadBytes != null) {
                        doOutput = true
                        setRequestProperty("Content-Length", payloadBytes.size.toString())
                        setRequestProperty("Content-Type", "application/json")
                    }
                }
            // The body has to be written before responseCode is read, because reading the status
            // completes the request.
            if (payloadBytes != null) {
                connection.outputStream.use { it.write(payloadBytes) }
            }
            val code = connection.responseCode
            // Non-2xx replies come through errorStream, so error bodies can still be read for
            // detail, message and reason.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream.readBoundedResponseBody()
            // Only 2xx counts as success; every other status, 3xx included, becomes HttpError
            // carrying the body.
            if (code in 200..299) {
                HttpOutcome.Success(body)
            } else {
                HttpOutcome.HttpError(code, body)
            }
        } catch (timeout: SocketTimeoutException) {
            // Both connect and read timeouts arrive here. Only a POST to the withdraw or
            // transfer-out path gets the "pending" wording, since the payout may have gone
            // through; everything else gets a generic retry message.
            val message =
                when {
                    method.equals("POST", ignoreCase = true) &&
                        path == "/sdk/v1/merchant/wallet/withdraw" ->
                        "Withdrawal timed out waiting for confirmation. Status is pending."
                    method.equals("POST", ignoreCase = true) &&
                        path == "/sdk/v1/merchant/wallet/transfer-out" ->
                        "Transfer timed out waiting for confirmation. Status is pending."
                    else -> "Request timed out. Please try again."
                }
            HttpOutcome.TransportFailure(message = message, timedOut = true)
        } catch (error: IOException) {
            // Only the exception's class name is reported, not its message.
            HttpOutcome.TransportFailure("Network unavailable (${error.javaClass.simpleName}).")
        } catch (error: RuntimeException) {
            // Catches runtime failures such as a ClassCastException when the URL does not yield an
            // HttpURLConnection, so they are not thrown at the caller.
            HttpOutcome.TransportFailure("Request failed (${error.javaClass.simpleName}).")
        } finally {
            // Runs on every path, including early returns from the catch blocks, so no connection
            // is left open.
            connection?.disconnect()
        }
    }

    /**
     * Result of saveSettlementBank. accountName is "" and holdUntilEpochSeconds is 0 when the
     * server omits them or its body cannot be parsed.
     */
    data class SavedSettlementBankResult(
        val accountName: String,
        val holdUntilEpochSeconds: Long,
    )
}
