/*
 * Blocking REST calls for merchant self-service on the control server, covering profile, staff,
 * shift handover, transaction status checks, privacy consent and end-of-day statements. Each
 * public call builds a JSON payload holding only the fields it was given, sends it with the bearer
 * token through jsonRequest, and maps a 2xx reply into WalletApiResult.Ok, either with inline
 * field reads or through parseStaff and parseShift. A non-2xx reply becomes an Error carrying
 * errMsg text and the HTTP status. Each public call is wrapped in runCatching, so transport
 * failures, JSON parse errors and the statement size cap come back as an Error with code 0 instead
 * of throwing. No state is kept between calls, and they block, so call them from a background
 * dispatcher.
 */
package ng.com.gwabs.merchant.tms

import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import ng.com.gwabs.merchant.data.CashierRole
import org.json.JSONArray
import org.json.JSONObject

object MerchantOperationsClient {
    /**
     * Opens one connection per call and returns the status together with the body text. On a 2xx
     * status the body is read from the input stream, and on any other status from the error
     * stream, because HttpURLConnection throws when the input stream is read for an error status.
     * Transport failures are thrown to the caller, whose runCatching turns them into an Error.
     */
    private fun jsonRequest(
        method: String,
        baseUrl: String,
        path: String,
        token: String,
        body: JSONObject? = null,
    ): Pair<Int, String> {
        val cleanBase = baseUrl.trim().trimEnd('/')
        val conn = URL("$cleanBase$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 12_000
        conn.readTimeout = 20_000
        conn.doInput = true
        // The header is always sent, so a blank token goes out as "Bearer " with nothing after it.
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // The use block closes the writer, which completes the request body before
            // responseCode is read.
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body.toString()) }
        }
        val code = conn.responseCode
        val raw = readBoundedResponseBody(
            if (code in 200..299) conn.inputStream else conn.errorStream
        )
        conn.disconnect()
        return code to raw
    }

    /**
     * The server's "detail" field is preferred, then "message". A body that is not a JSON object,
     * or that has neither field, gives the fallback plus the status, so "Could not load team" with
     * 403 becomes "Could not load team (HTTP 403)". A present "detail" that is an empty string is
     * returned as it is.
     */
    private fun errMsg(raw: String, code: Int, fallback: String): String =
        runCatching {
            JSONObject(raw).run {
                optNullableString("detail") ?: optNullableString("message")
            }
        }.getOrNull() ?: "$fallback (HTTP $code)"

    fun updateProfile(
        baseUrl: String,
        token: String,
        fullName: String?,
        businessName: String?,
        phone: String?,
        avatarBase64: String?,
    ): WalletApiResult<RemoteMerchantProfile> {
        return runCatching {
            val payload = JSONObject()
            // Null or blank names are left out of the payload. Phone, however, is sent whenever it
            // is non-null, so an empty phone goes out as "". The avatar is sent untrimmed.
            if (!fullName.isNullOrBlank()) payload.put("fullName", fullName.trim())
            if (!businessName.isNullOrBlank()) payload.put("businessName", businessName.trim())
            if (phone != null) payload.put("phone", phone.trim())
            if (avatarBase64 != null) payload.put("avatarBase64", avatarBase64)
            val (code, raw) = jsonRequest("PUT", baseUrl, "/sdk/v1/merchant/me/profile", token, payload)
            if (code !in 200..299) {
                return@runCatching WalletApiResult.Error(
                    message = errMsg(raw, code, "Profile update failed"),
                    code = code,
                )
            }
            val obj = JSONObject(raw)
            // Any role other than the three named ones maps to CASHIER, including a missing role.
            // For example, "owner" becomes OWNER after uppercasing, while "" and "MANAGER" both
            // become CASHIER.
            val role = when (obj.optString("role").uppercase()) {
                "OWNER" -> CashierRole.OWNER
                "ADMIN" -> CashierRole.ADMIN
                "SUPERVISOR" -> CashierRole.SUPERVISOR
                else -> CashierRole.CASHIER
            }
            // Missing fields fall back to "Operator", "Merchant", "" and "ACTIVE", and both email
            // flags default to true. cradleTerminalId and avatarBase64 are null when the key is
            // absent or JSON null.
            WalletApiResult.Ok(
                RemoteMerchantProfile(
                    id = obj.optString("id"),
                    email = obj.optString("email"),
                    fullName = obj.optString("fullName", "Operator"),
                    businessName = obj.optString("businessName", "Merchant"),
                    phone = obj.optString("phone", ""),
                    role = role,
                    status = obj.optString("status", "ACTIVE"),
                    cradleTerminalId = obj.optNullableString("cradleTerminalId"),
                    email2faEnabled = obj.optBoolean("email2faEnabled", true),
                    emailVerified = obj.optBoolean("emailVerified", true),
                    avatarBase64 = obj.optNullableString("avatarBase64"),
                ),
            )
        }.getOrElse { WalletApiResult.Error(it.message ?: "Network error updating profile", 0) }
    }

    fun listTeam(baseUrl: String, token: String): WalletApiResult<List<StaffMemberItem>> {
        return runCatching {
            val (code, raw) = jsonRequest("GET", baseUrl, "/sdk/v1/merchant/team", token)
            if (code !in 200..299) {
                return@runCatching WalletApiResult.Error(errMsg(raw, code, "Could not load team"), code)
            }
            // JSONArray throws when a 2xx body is not an array, and getJSONObject throws for any
            // element that is not an object. So one bad element turns the whole call into an Error
            // instead of being skipped.
            val arr = JSONArray(raw)
            val out = mutableListOf<StaffMemberItem>()
            for (i in 0 until arr.length()) out.add(parseStaff(arr.getJSONObject(i)))
            WalletApiResult.Ok(out.toList())
        }.getOrElse { WalletApiResult.Error(it.message ?: "Network error loading team", 0) }
    }

    fun inviteStaff(
        baseUrl: String,
        token: String,
        fullName: String,
        email: String,
        phone: String,
        role: String,
        initialPassword: String?,
        customPermissions: Set<String>? = null,
        allowedDeviceFingerprints: Set<String> = emptySet(),
        enableOperatorLogin: Boolean = true,
        operatorPin: String? = null,
    ): WalletApiResult<InviteStaffOutcome> {
        return runCatching {
            // The role is trimmed and uppercased, so " supervisor " goes out as "SUPERVISOR".
            // enableOperatorLogin is always sent.
            val payload = JSONObject()
                .put("fullName", fullName.trim())
                .put("email", email.trim())
                .put("phone", phone.trim())
                .put("role", role.trim().uppercase())
                .put("enableOperatorLogin", enableOperatorLogin)
            if (!initialPassword.isNullOrBlank()) payload.put("initialPassword", initialPassword)
            // A null permissions set leaves the key out, while an empty set sends an empty array.
            // Fingerprints, by contrast, are left out when their set is empty. The initial
            // password is sent untrimmed, and the operator PIN trimmed.
            if (customPermissions != null) payload.put("customPermissions", JSONArray(customPermissions.toList()))
            if (allowedDeviceFingerprints.isNotEmpty()) {
                payload.put("allowedDeviceFingerprints", JSONArray(allowedDeviceFingerprints.toList()))
            }
            if (!operatorPin.isNullOrBlank()) payload.put("operatorPin", operatorPin.trim())
            val (code, raw) = jsonRequest("POST", baseUrl, "/sdk/v1/merchant/team/invite", token, payload)
            if (code !in 200..299) {
                return@runCatching WalletApiResult.Error(errMsg(raw, code, "Staff invite failed"), code)
            }
            // getJSONObject throws when the reply has no "member" object, so such a reply ends as
            // an Error. temporaryPassword defaults to "".
            val obj = JSONObject(raw)
            WalletApiResult.Ok(
                InviteStaffOutcome(
                    member = parseStaff(obj.getJSONObject("member")),
                    temporaryPassword = obj.optString("temporaryPassword", ""),
                    operatorLoginCode = obj.optNullableString("operatorLoginCode"),
                    temporaryOperatorPin = obj.optNullableString("temporaryOperatorPin"),
                ),
            )
        }.getOrElse { WalletApiResult.Error(it.message ?: "Network error inviting staff", 0) }
    }

    fun updateStaff(
        baseUrl: String,
        token: String,
        memberId: String,
        role: String? = null,
        status: String? = null,
        customPermissions: Set<String>? = null,
        allowedDeviceFingerprints: Set<String>? = null,
        operatorLoginEnabled: Boolean? = null,
        newOperatorPin: String? = null,
        regenerateOperatorCode: Boolean = false,
    ): WalletApiResult<StaffMemberItem> {
        return runCatching {
            // This is a partial update: each null argument is left out, so a call with only
            // memberId sends "{}". Role and status go out exactly as given, without the trimming
            // and uppercasing inviteStaff applies.
            val payload = JSONObject()
            if (role != null) payload.put("role", role)
            if (status != null) payload.put("status", status)
            if (customPermissions != null) payload.put("customPermissions", JSONArray(customPermissions.toList()))
            // Here an empty fingerprint set is sent as an empty array, because only null leaves
            // the key out.
            if (allowedDeviceFingerprints != null) {
                payload.put("allowedDeviceFingerprints", JSONArray(allowedDeviceFingerprints.toList()))
            }
            if (operatorLoginEnabled != null) payload.put("operatorLoginEnabled", operatorLoginEnabled)
            if (!newOperatorPin.isNullOrBlank()) payload.put("newOperatorPin", newOperatorPin.trim())
            // The flag is sent only when true; false is never written.
            if (regenerateOperatorCode) payload.put("regenerateOperatorCode", true)
            val (code, raw) = jsonRequest("PUT", baseUrl, "/sdk/v1/merchant/team/$memberId", token, payload)
            if (code !in 200..299) {
                return@runCatching WalletApiResult.Error(errMsg(raw, code, "Staff update failed"), code)
            }
            WalletApiResult.Ok(parseStaff(JSONObject(raw)))
        }.getOrElse { WalletApiResult.Error(it.message ?: "Network error updating staff", 0) }
    }

    fun closeShiftRemote(
        baseUrl: String,
        token: String,
        cashierName: String,
        terminalId: String,
        startedAtEpochSeconds: Long,
        closedAtEpochSeconds: Long,
        approvedCount: Int,
        declinedCount: Int,
        cardVolumeMinor: Long,
        transferVolumeMinor: Long,
        estimatedFeesMinor: Long,
        netExpectedMinor: Long,
        declaredCashDropMinor: Long,
        handoverNote: String,
    ): WalletApiResult<ShiftHandoverItem> {
        return runCatching {
            // All counts and amounts are passed through unchanged. varianceMinor is not sent; it
            // is only read back from the reply by parseShift.
            val payload = JSONObject()
                .put("cashierName", cashierName)
                .put("terminalId", terminalId)
                .put("startedAtEpochSeconds", startedAtEpochSeconds)
                .put("closedAtEpochSeconds", closedAtEpochSeconds)
                .put("approvedCount", approvedCount)
                .put("declinedCount", declinedCount)
                .put("cardVolumeMinor", cardVolumeMinor)
                .put("transferVolumeMinor", transferVolumeMinor)
                .put("estimatedFeesMinor", estimatedFeesMinor)
                .put("netExpectedMinor", netExpectedMinor)
                .put("declaredCashDropMinor", declaredCashDropMinor)
                .put("handoverNote", handoverNote)
            val (code, raw) = jsonRequest("POST", baseUrl, "/sdk/v1/merchant/shifts/close", token, payload)
            if (code !in 200..299) {
                return@runCatching WalletApiResult.Error(errMsg(raw, code, "Shift handover submit failed"), code)
            }
            WalletApiResult.Ok(parseShift(JSONObject(raw)))
        }.getOrElse { WalletApiResult.Error(it.message ?: "Network error closing shift", 0) }
    }

    fun listClosedShifts(baseUrl: String, token: String): WalletApiResult<List<ShiftHandoverItem>> {
        return runCatching {
            val (code, raw) = jsonRequest("GET", baseUrl, "/sdk/v1/merchant/shifts", token)
            if (code !in 200..299) {
                return@runCatching WalletApiResult.Error(errMsg(raw, code, "Could not load shift history"), code)
            }
            // This follows the same all-or-nothing list parsing as listTeam.
            val arr = JSONArray(raw)
            val out = mutableListOf<ShiftHandoverItem>()
            for (i in 0 until arr.length()) out.add(parseShift(arr.getJSONObject(i)))
            WalletApiResult.Ok(out.toList())
        }.getOrElse { WalletApiResult.Error(it.message ?: "Network error loading shifts", 0) }
    }

    fun verifyOrReverseTransaction(
        baseUrl: String,
        token: String,
        reference: String?,
        rrn: String?,
        requestReversal: Boolean,
        deviceFingerprint: String? = null,
    ): WalletApiResult<VerifyOrReverseOutcome> {
        return runCatching {
            // requestReversal is always sent. A blank reference or RRN is left out, so a call with
            // both blank carries only the flag and the optional fingerprint.
            val payload = JSONObject().put("requestReversal", requestReversal)
            if (!reference.isNullOrBlank()) payload.put("reference", reference.trim())
            if (!rrn.isNullOrBlank()) payload.put("rrn", rrn.trim())
            if (!deviceFingerprint.isNullOrBlank()) payload.put("deviceFingerprint", deviceFingerprint.trim())
            val (code, raw) = jsonRequest(
                "POST",
                baseUrl,
                "/sdk/v1/merchant/transactions/verify-or-reverse",
                token,
                payload,
            )
            if (code !in 200..299) {
                return@runCatching WalletApiResult.Error(
                    errMsg(raw, code, "Status verification failed"),
                    code,
                )
            }
            // Missing reply fields default to found, settled and reversed all false,
            // authoritativeStatus "UNKNOWN", and a verification time of 0. reference falls back to
            // the caller's reference, or "" when that was null.
            val o = JSONObject(raw)
            WalletApiResult.Ok(
                VerifyOrReverseOutcome(
                    found = o.optBoolean("found", false),
                    reference = o.optString("reference", reference ?: ""),
                    rrn = o.optNullableString("rrn"),
                    authoritativeStatus = o.optString("authoritativeStatus", "UNKNOWN"),
                    responseCode = o.optNullableString("responseCode"),
                    settledToWallet = o.optBoolean("settledToWallet", false),
                    reversed = o.optBoolean("reversed", false),
                    customerProofText = o.optString("customerProofText", ""),
                    verifiedAtEpochSeconds = o.optLong("verifiedAtEpochSeconds", 0L),
                ),
            )
        }.getOrElse { WalletApiResult.Error(it.message ?: "Network error verifying transaction", 0) }
    }

    fun getNdpaConsent(baseUrl: String, token: String): WalletApiResult<NdpaConsentStatus> {
        return runCatching {
            val (code, raw) = jsonRequest("GET", baseUrl, "/sdk/v1/merchant/compliance/ndpa-consent", token)
            if (code !in 200..299) {
                return@runCatching WalletApiResult.Error(
                    errMsg(raw, code, "Could not load privacy consent status"),
                    code,
                )
            }
            // A reply missing its fields reads as not accepted, with empty policy versions and an
            // accepted time of 0.
            val o = JSONObject(raw)
            WalletApiResult.Ok(
                NdpaConsentStatus(
                    policyVersion = o.optString("policyVersion", ""),
                    requiredPolicyVersion = o.optString("requiredPolicyVersion", ""),
                    accepted = o.optBoolean("accepted", false),
                    acceptedAtEpochSeconds = o.optLong("acceptedAtEpochSeconds", 0L),
                ),
            )
        }.getOrElse { WalletApiResult.Error(it.message ?: "Network error checking privacy consent", 0) }
    }

    fun acceptNdpaConsent(
        baseUrl: String,
        token: String,
        policyVersion: String = "",
        deviceFingerprint: String? = null,
    ): WalletApiResult<NdpaConsentStatus> {
        return runCatching {
            // All three disclosure flags are always sent as true. The fingerprint is sent
            // untrimmed.
            val payload = JSONObject()
                .put("policyVersion", policyVersion)
                .put("locationDisclosureAccepted", true)
                .put("biometricDisclosureAccepted", true)
                .put("kycDisclosureAccepted", true)
            if (!deviceFingerprint.isNullOrBlank()) payload.put("deviceFingerprint", deviceFingerprint)
            val (code, raw) = jsonRequest("POST", baseUrl, "/sdk/v1/merchant/compliance/ndpa-consent", token, payload)
            if (code !in 200..299) {
                return@runCatching WalletApiResult.Error(
                    errMsg(raw, code, "Privacy consent save failed"),
                    code,
                )
            }
            // Missing reply fields fall back differently than in getNdpaConsent: accepted counts
            // as true, and both versions fall back to the policyVersion that was sent.
            val o = JSONObject(raw)
            WalletApiResult.Ok(
                NdpaConsentStatus(
                    policyVersion = o.optString("policyVersion", policyVersion),
                    requiredPolicyVersion = o.optString("requiredPolicyVersion", policyVersion),
                    accepted = o.optBoolean("accepted", true),
                    acceptedAtEpochSeconds = o.optLong("acceptedAtEpochSeconds", 0L),
                ),
            )
        }.getOrElse { WalletApiResult.Error(it.message ?: "Network error saving privacy consent", 0) }
    }

    fun downloadEodStatement(
        baseUrl: String,
        token: String,
        format: String,
    ): WalletApiResult<Pair<String, ByteArray>> {
        return runCatching {
            // Any format other than "csv" (compared case-insensitively) becomes pdf, so "CSV"
            // gives csv and "xlsx" gives pdf. This call does not go through jsonRequest, because
            // the body is binary and is read with its own size cap.
            val fmt = if (format.equals("csv", ignoreCase = true)) "csv" else "pdf"
            val cleanBase = baseUrl.trim().trimEnd('/')
            val conn = URL("$cleanBase/sdk/v1/merchant/reports/eod_settlement?format=$fmt")
                .openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 12_000
            conn.readTimeout = 25_000
            conn.doInput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Accept", if (fmt == "csv") "text/csv" else "application/pdf")
            val code = conn.responseCode
            if (code !in 200..299) {
                // On failure the error body is read as text, only so that errMsg can take a
                // message from it.
                val raw = readBoundedResponseBody(conn.errorStream)
                conn.disconnect()
                return@runCatching WalletApiResult.Error(errMsg(raw, code, "EOD statement download failed"), code)
            }
            // Only a quoted filename is matched, so an unquoted one falls back to the default
            // name. Each character outside letters, digits, dot, underscore and dash becomes an
            // underscore, so "eod report.pdf" becomes "eod_report.pdf".
            val disp = conn.getHeaderField("Content-Disposition").orEmpty()
            // Take the file name from Content-Disposition, falling back to a default name.
            val name = Regex("filename=\"([^\"]+)\"").find(disp)?.groupValues?.getOrNull(1)
                ?.replace(Regex("[^A-Za-z0-9._-]"), "_")
                ?.takeIf { it.isNotBlank() }
                ?: "gwabs_eod_settlement.$fmt"
            // Stream with a hard size cap so an unbounded body is never buffered in memory.
            val bytes = conn.inputStream.use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                val maxBytes = 4 * 1024 * 1024
                var total = 0
                while (true) {
                    val read = input.read(chunk)
                    // read returns -1 at end of stream, and that ends the loop.
                    if (read <= 0) break
                    total += read
                    // The total is checked before the write, so a body of exactly 4 MB (4,194,304
                    // bytes) passes, while one byte more throws. The exception's message then
                    // becomes the Error text through getOrElse.
                    if (total > maxBytes) {
                        throw IllegalStateException("Statement exceeds 4 MB safety cap")
                    }
                    buffer.write(chunk, 0, read)
                }
                buffer.toByteArray()
            }
            conn.disconnect()
            WalletApiResult.Ok(name to bytes)
        }.getOrElse { WalletApiResult.Error(it.message ?: "Network error downloading statement", 0) }
    }

    /**
     * Role mapping here matches updateProfile. Permissions are read from "permissions", while
     * invite and update send "customPermissions".
     */
    private fun parseStaff(o: JSONObject): StaffMemberItem {
        val role = when (o.optString("role").uppercase()) {
            "OWNER" -> CashierRole.OWNER
            "ADMIN" -> CashierRole.ADMIN
            "SUPERVISOR" -> CashierRole.SUPERVISOR
            else -> CashierRole.CASHIER
        }
        val permsJson = o.optJSONArray("permissions")
        val perms = if (permsJson != null) {
            // Entries are trimmed and empty ones dropped, and the set collapses duplicates, so ["
            // A", "", "A"] gives {"A"}. A missing array gives an empty set.
            buildSet {
                for (j in 0 until permsJson.length()) {
                    val p = permsJson.optString(j).trim()
                    if (p.isNotEmpty()) add(p)
                }
            }
        } else emptySet()
        val fpsJson = o.optJSONArray("allowedDeviceFingerprints")
        val fps = if (fpsJson != null) {
            buildSet {
                for (j in 0 until fpsJson.length()) {
                    val p = fpsJson.optString(j).trim()
                    if (p.isNotEmpty()) add(p)
                }
            }
        } else emptySet()
        // Operator login and the operator PIN flag default to false, the status to "ACTIVE", and
        // the name to "Staff".
        return StaffMemberItem(
            id = o.optString("id"),
            email = o.optString("email"),
            fullName = o.optString("fullName", "Staff"),
            businessName = o.optString("businessName", ""),
            phone = o.optString("phone", ""),
            role = role,
            status = o.optString("status", "ACTIVE"),
            avatarBase64 = o.optNullableString("avatarBase64"),
            permissions = perms,
            operatorLoginCode = o.optNullableString("operatorLoginCode"),
            hasOperatorPin = o.optBoolean("hasOperatorPin", false),
            operatorLoginEnabled = o.optBoolean("operatorLoginEnabled", false),
            allowedDeviceFingerprints = fps,
        )
    }

    /**
     * Missing numbers default to 0, and a missing name and terminal default to "Operator" and
     * "SoftPOS". optInt and optLong also fall back to 0 when a field holds a string that is not a
     * number.
     */
    private fun parseShift(o: JSONObject): ShiftHandoverItem = ShiftHandoverItem(
        shiftId = o.optString("shiftId"),
        cashierName = o.optString("cashierName", "Operator"),
        terminalId = o.optString("terminalId", "SoftPOS"),
        approvedCount = o.optInt("approvedCount", 0),
        declinedCount = o.optInt("declinedCount", 0),
        cardVolumeMinor = o.optLong("cardVolumeMinor", 0L),
        transferVolumeMinor = o.optLong("transferVolumeMinor", 0L),
        netExpectedMinor = o.optLong("netExpectedMinor", 0L),
        declaredCashDropMinor = o.optLong("declaredCashDropMinor", 0L),
        varianceMinor = o.optLong("varianceMinor", 0L),
        handoverNote = o.optString("handoverNote", ""),
        closedAtEpochSeconds = o.optLong("closedAtEpochSeconds", 0L),
    )
}
