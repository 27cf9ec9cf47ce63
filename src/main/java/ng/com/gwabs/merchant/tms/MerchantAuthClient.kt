/*
 * Wraps the merchant control server's JSON-over-HTTP API for password and operator sign-in, email
 * two-factor codes, first-time setup, signup and email verification, credential and profile reads,
 * status checks and logout. Each public call builds a JSON body or query string and hands it to
 * requestJson, which reduces the exchange to one of three HttpOutcome cases: a 2xx body, a non-2xx
 * status with its body, or a transport failure message. Shared mappers and inline when blocks turn
 * those outcomes into the caller's result types, using extractReasonDetail for the server's reason
 * and detail fields and parseProfile for account JSON. No state is kept between calls: each call
 * opens and closes its own connection and blocks the calling thread until the exchange ends or a
 * timeout fires.
 */
package ng.com.gwabs.merchant.tms

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import ng.com.gwabs.merchant.data.CashierRole
import ng.com.gwabs.softpos.sdk.DeviceIdentityInfo

import org.json.JSONObject

@Suppress("TooManyFunctions")
object MerchantAuthClient {
    /**
     * Used for both the connect timeout and the read timeout, so a stalled server can hold a call
     * for about 15 s while connecting and up to 15 s on each blocked read before it becomes a
     * TransportFailure.
     */
    private const val TIMEOUT_MS = 15_000

    /**
     * Email/password sign-in. The email is trimmed but the password is sent exactly as typed; it
     * is copied into a String for the JSON body, and the caller's array is not cleared here.
     * mapLoginOutcome produces the result, so a RequiresEmail2fa answer must be followed by
     * verifyEmail2fa with its challenge token.
     */
    fun login(
        baseUrl: String,
        email: String,
        password: CharArray,
        identity: DeviceIdentityInfo?
    ): RemoteLoginResult {
        val payload = JSONObject().apply {
            put("email", email.trim())
            put("password", String(password))
            // this@apply is the JSONObject being built, and appendIdentity adds device fields only
            // when identity is non-null.
            appendIdentity(payload = this@apply, identity = identity)
        }
        val outcome = requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/sdk/v1/merchant/login",
            jsonBody = payload.toString()
        )
        return mapLoginOutcome(outcome)
    }

    /**
     * Operator sign-in has the same flow and result mapping as login, but the operator code is
     * trimmed and upper-cased first, so " ab12 " is sent as "AB12".
     */
    fun operatorLogin(
        baseUrl: String,
        operatorCode: String,
        operatorPin: CharArray,
        identity: DeviceIdentityInfo?
    ): RemoteLoginResult {
        val payload = JSONObject().apply {
            put("operatorCode", operatorCode.trim().uppercase())
            put("operatorPin", String(operatorPin))
            appendIdentity(payload = this@apply, identity = identity)
        }
        val outcome = requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/sdk/v1/merchant/operator-login",
            jsonBody = payload.toString()
        )
        return mapLoginOutcome(outcome)
    }

    /**
     * Returns null without any network call when the token or base URL is blank. It also returns
     * null for any HTTP error, transport failure or unparseable 2xx body, so callers cannot tell
     * these cases apart; only a 2xx JSON object yields a profile.
     */
    fun fetchMyPermissions(baseUrl: String, sessionToken: String): RemoteMerchantProfile? {
        if (sessionToken.isBlank() || baseUrl.isBlank()) return null
        val outcome = requestJson(
            method = "GET",
            baseUrl = baseUrl,
            path = "/sdk/v1/merchant/me/permissions",
            bearerToken = sessionToken
        )
        return when (outcome) {
            is HttpOutcome.Success -> runCatching {
                val root = JSONObject(outcome.body)
                parseProfile(root)
            }.getOrNull()
            else -> null
        }
    }

    /**
     * Second step after a RequiresEmail2fa result. The challenge token is echoed back untrimmed
     * and only the OTP is trimmed. Because the response goes through mapLoginOutcome, a wrong or
     * expired code comes back as InvalidCredentials (401, INVALID_OTP or CHALLENGE_EXPIRED), and a
     * correct one comes back as Success with a session token.
     */
    fun verifyEmail2fa(
        baseUrl: String,
        challengeToken: String,
        otpCode: String
    ): RemoteLoginResult {
        val payload = JSONObject().apply {
            put("challengeToken", challengeToken)
            put("otpCode", otpCode.trim())
        }
        val outcome = requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/sdk/v1/merchant/verify-2fa",
            jsonBody = payload.toString()
        )
        return mapLoginOutcome(outcome)
    }

    /**
     * Server-side logout. Returns true only when the server accepted the request.
     */
    fun logout(baseUrl: String, sessionToken: String): Boolean {
        // Blank inputs return false without contacting the server, which is the same answer a
        // refused request gives.
        if (sessionToken.isBlank() || baseUrl.isBlank()) return false
        val outcome = requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/sdk/v1/merchant/logout",
            jsonBody = "{}",
            bearerToken = sessionToken
        )
        // Any 2xx status counts as accepted; the response body is not read for meaning.
        return outcome is HttpOutcome.Success
    }

    /**
     * Asks for a fresh code on the same challenge. mapOtpOutcome returns Sent with the masked
     * address and expiry, or RateLimited on 429 or a cooldown reason.
     */
    fun resendEmail2fa(
        baseUrl: String,
        challengeToken: String
    ): RemoteOtpSentResult {
        val payload = JSONObject().apply {
            put("challengeToken", challengeToken)
        }
        val outcome = requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/sdk/v1/merchant/resend-2fa",
            jsonBody = payload.toString()
        )
        return mapOtpOutcome(outcome)
    }

    /**
     * First step of email setup: the server is asked to send a code to the trimmed address. The
     * code is then used in completeSetup.
     */
    fun requestSetupCode(baseUrl: String, email: String): RemoteOtpSentResult {
        val payload = JSONObject().apply { put("email", email.trim()) }
        return mapOtpOutcome(
            requestJson(
                method = "POST",
                baseUrl = baseUrl,
                path = "/sdk/v1/merchant/request-setup-code",
                jsonBody = payload.toString()
            )
        )
    }

    /**
     * Second step of email setup: submits the emailed code, the new password and the chosen 2FA
     * flag. allowSetupWithoutSession is passed as true, so a 2xx body that carries an account but
     * no session token becomes SetupComplete and not InvalidCredentials.
     */
    fun completeSetup(
        baseUrl: String,
        email: String,
        otpCode: String,
        newPassword: CharArray,
        email2faEnabled: Boolean,
        identity: DeviceIdentityInfo?
    ): RemoteLoginResult {
        val payload = JSONObject().apply {
            put("email", email.trim())
            put("otpCode", otpCode.trim())
            put("newPassword", String(newPassword))
            put("email2faEnabled", email2faEnabled)
            appendIdentity(payload = this@apply, identity = identity)
        }
        val outcome = requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/sdk/v1/merchant/complete-setup",
            jsonBody = payload.toString()
        )
        return mapLoginOutcome(outcome, allowSetupWithoutSession = true)
    }

    fun requestDisable2faCode(baseUrl: String, sessionToken: String): RemoteOtpSentResult {
        // Only the token is checked here. A blank base URL is left to requestJson, which turns it
        // into a TransportFailure and so a NetworkError result.
        if (sessionToken.isBlank()) {
            return RemoteOtpSentResult.Error("Sign in online before turning off Email 2FA.")
        }
        return mapOtpOutcome(
            requestJson(
                method = "POST",
                baseUrl = baseUrl,
                path = "/sdk/v1/merchant/me/2fa-disable-code",
                jsonBody = "{}",
                bearerToken = sessionToken
            )
        )
    }

    /**
     * Password fields are sent only when non-null and non-empty, so passing null for both changes
     * just the 2FA setting. email2faEnabled is always sent, which means every call also sets that
     * flag, and the OTP is added only when it is non-blank.
     */
    fun updateOwnCredentials(
        baseUrl: String,
        sessionToken: String,
        currentPassword: CharArray?,
        newPassword: CharArray?,
        email2faEnabled: Boolean,
        otpCode: String? = null
    ): RemoteCredentialsResult {
        val payload = JSONObject().apply {
            if (currentPassword != null && currentPassword.isNotEmpty()) {
                put("currentPassword", String(currentPassword))
            }
            if (newPassword != null && newPassword.isNotEmpty()) {
                put("newPassword", String(newPassword))
            }
            put("email2faEnabled", email2faEnabled)
            if (!otpCode.isNullOrBlank()) put("otpCode", otpCode.trim())
        }
        val outcome = requestJson(
            method = "PUT",
            baseUrl = baseUrl,
            path = "/sdk/v1/merchant/me/credentials",
            jsonBody = payload.toString(),
            bearerToken = sessionToken
        )
        return when (outcome) {
            is HttpOutcome.Success -> {
                // A 2xx body that is not a JSON object becomes Error here and not an empty
                // profile; the return exits the whole function.
                val root = runCatching { JSONObject(outcome.body) }.getOrNull()
                    ?: return RemoteCredentialsResult.Error("Unexpected server response.")
                RemoteCredentialsResult.Updated(parseProfile(root))
            }
            is HttpOutcome.HttpError -> {
                val (reason, detail) = extractReasonDetail(outcome.body)
                when {
                    // Unauthorized needs both a 401 status and the UNAUTHORIZED reason. A 401 with
                    // any other reason, or with no JSON body, falls through to Error, so
                    // session-clearing logic tied to Unauthorized does not fire for it.
                    outcome.code == 401 && reason == "UNAUTHORIZED" ->
                        RemoteCredentialsResult.Unauthorized(
                            detail ?: "Session expired. Sign in again."
                        )
                    else -> RemoteCredentialsResult.Error(
                        detail ?: "Could not update login details (HTTP ${outcome.code})."
                    )
                }
            }
            is HttpOutcome.TransportFailure ->
                RemoteCredentialsResult.NetworkError(outcome.message)
        }
    }

    /**
     * Reads the current account and maps outcomes the same way as updateOwnCredentials, with its
     * own fallback text. Unlike fetchMyPermissions it does not check for a blank token first;
     * requestJson then sends the request with no Authorization header.
     */
    fun fetchMe(baseUrl: String, sessionToken: String): RemoteCredentialsResult {
        val outcome = requestJson(
            method = "GET",
            baseUrl = baseUrl,
            path = "/sdk/v1/merchant/me",
            bearerToken = sessionToken
        )
        return when (outcome) {
            is HttpOutcome.Success -> {
                val root = runCatching { JSONObject(outcome.body) }.getOrNull()
                    ?: return RemoteCredentialsResult.Error("Unexpected server response.")
                RemoteCredentialsResult.Updated(parseProfile(root))
            }
            is HttpOutcome.HttpError -> {
                val (reason, detail) = extractReasonDetail(outcome.body)
                when {
                    outcome.code == 401 && reason == "UNAUTHORIZED" ->
                        RemoteCredentialsResult.Unauthorized(
                            detail ?: "Session expired. Sign in again."
                        )
                    else -> RemoteCredentialsResult.Error(
                        detail ?: "Could not load account profile (HTTP ${outcome.code})."
                    )
                }
            }
            is HttpOutcome.TransportFailure ->
                RemoteCredentialsResult.NetworkError(outcome.message)
        }
    }

    /**
     * Required fields are always sent, trimmed. Optional identifiers are added only when
     * non-blank, so empty form fields are left out of the body rather than sent as "", and
     * rcNumber is also upper-cased.
     */
    fun signup(
        baseUrl: String,
        fullName: String,
        businessName: String,
        email: String,
        phone: String,
        password: CharArray,
        identity: DeviceIdentityInfo?,
        bvn: String? = null,
        nin: String? = null,
        rcNumber: String? = null,
        businessAddress: String? = null,
        businessCategory: String? = null
    ): RemoteSignupResult {
        val payload = JSONObject().apply {
            put("fullName", fullName.trim())
            put("businessName", businessName.trim())
            put("email", email.trim())
            put("phone", phone.trim())
            put("password", String(password))
            if (!bvn.isNullOrBlank()) put("bvn", bvn.trim())
            if (!nin.isNullOrBlank()) put("nin", nin.trim())
            if (!rcNumber.isNullOrBlank()) put("rcNumber", rcNumber.trim().uppercase())
            if (!businessAddress.isNullOrBlank()) put("businessAddress", businessAddress.trim())
            if (!businessCategory.isNullOrBlank()) put("businessCategory", businessCategory.trim())
            appendIdentity(payload = this@apply, identity = identity)
        }
        val outcome = requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/sdk/v1/merchant/signup",
            jsonBody = payload.toString()
        )
        // On success the whole response body is read as a profile. On error a missing reason falls
        // back to the status code: a 409 with a non-JSON body gives reason "HTTP_409" and detail
        // "Sign up failed (HTTP 409).".
        return when (outcome) {
            is HttpOutcome.Success -> parseSignupResponse(outcome.body)
            is HttpOutcome.HttpError -> {
                val (reason, detail) = extractReasonDetail(outcome.body)
                RemoteSignupResult.Rejected(
                    reason = reason ?: "HTTP_${outcome.code}",
                    message = detail ?: "Sign up failed (HTTP ${outcome.code})."
                )
            }
            is HttpOutcome.TransportFailure -> RemoteSignupResult.NetworkError(outcome.message)
        }
    }

    fun verifySignupEmail(
        baseUrl: String,
        email: String,
        otpCode: String
    ): RemoteSignupResult {
        // The trimmed email is kept so parseSignupEmailVerifyResponse can put it in the profile
        // when the server's reply has no email.
        val cleanEmail = email.trim()
        val payload = JSONObject().apply {
            put("email", cleanEmail)
            put("otpCode", otpCode.trim())
        }
        val outcome = requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/sdk/v1/merchant/signup/verify-email",
            jsonBody = payload.toString()
        )
        return when (outcome) {
            is HttpOutcome.Success -> parseSignupEmailVerifyResponse(outcome.body, cleanEmail)
            is HttpOutcome.HttpError -> {
                val (reason, detail) = extractReasonDetail(outcome.body)
                RemoteSignupResult.Rejected(
                    reason = reason ?: "HTTP_${outcome.code}",
                    message = detail ?: "Email verification failed (HTTP ${outcome.code})."
                )
            }
            is HttpOutcome.TransportFailure -> RemoteSignupResult.NetworkError(outcome.message)
        }
    }

    fun resendSignupVerificationCode(baseUrl: String, email: String): RemoteOtpSentResult {
        val payload = JSONObject().apply { put("email", email.trim()) }
        return mapOtpOutcome(
            requestJson(
                method = "POST",
                baseUrl = baseUrl,
                path = "/sdk/v1/merchant/signup/resend-code",
                jsonBody = payload.toString()
            )
        )
    }

    /**
     * Unauthenticated GET whose inputs travel only in the query string. Both values are
     * form-URL-encoded, so a '+' in the email becomes %2B and a serial "SN 1" becomes "SN+1". The
     * deviceSerial parameter is left out entirely when the serial is null or blank after trimming.
     */
    fun checkStatus(baseUrl: String, email: String, deviceSerial: String?): RemoteStatusResult {
        val qEmail = URLEncoder.encode(email.trim(), StandardCharsets.UTF_8.name())
        val qDev = deviceSerial?.trim()?.takeIf { it.isNotEmpty() }?.let {
            "&deviceSerial=" + URLEncoder.encode(it, StandardCharsets.UTF_8.name())
        }.orEmpty()
        val path = "/sdk/v1/merchant/status?email=$qEmail$qDev"
        val outcome = requestJson("GET", baseUrl, path)
        return when (outcome) {
            is HttpOutcome.Success -> parseStatusResponse(outcome.body)
            is HttpOutcome.HttpError -> {
                // Only detail is used here; the reason code is ignored and every HTTP error
                // becomes the same Error case.
                val (_, detail) = extractReasonDetail(outcome.body)
                RemoteStatusResult.Error(detail ?: "Could not verify status (HTTP ${outcome.code}).")
            }
            is HttpOutcome.TransportFailure -> RemoteStatusResult.Error(outcome.message)
        }
    }

    /**
     * Order matters. The 2FA flag is checked first, so a body with requiresEmail2fa true is
     * treated as a challenge even if it also holds a session token. After that an account object
     * is required, and only then is the token checked. Every malformed shape, including a body
     * that is not JSON at all, ends as InvalidCredentials with a message.
     */
    internal fun parseLoginResponse(
        body: String,
        allowSetupWithoutSession: Boolean = false
    ): RemoteLoginResult {
        val root = runCatching { JSONObject(body) }.getOrNull()
            ?: return RemoteLoginResult.InvalidCredentials("Unexpected server response.")
        if (root.optBoolean("requiresEmail2fa", false)) {
            val challengeToken = root.optNullableString("challengeToken").orEmpty()
            val maskedEmail = root.optNullableString("maskedEmail").orEmpty()
            // 600 seconds is used when the server omits the expiry or sends a value optLong cannot
            // read as a number.
            val expiresIn = root.optLong("otpExpiresInSeconds", 600L)
            if (challengeToken.isBlank()) {
                return RemoteLoginResult.InvalidCredentials("Unexpected 2FA challenge response.")
            }
            return RemoteLoginResult.RequiresEmail2fa(
                challengeToken = challengeToken,
                maskedEmail = maskedEmail,
                expiresInSeconds = expiresIn
            )
        }
        val token = root.optNullableString("sessionToken").orEmpty()
        val accountJson = root.optJSONObject("account")
            ?: return RemoteLoginResult.InvalidCredentials("Unexpected server response.")
        // A blank or missing token is accepted only on the setup path; for login and 2FA
        // verification it is reported as a credentials failure.
        if (token.isBlank()) {
            if (allowSetupWithoutSession) {
                return RemoteLoginResult.SetupComplete(account = parseProfile(accountJson))
            }
            return RemoteLoginResult.InvalidCredentials("Missing session token.")
        }
        return RemoteLoginResult.Success(
            sessionToken = token,
            account = parseProfile(accountJson)
        )
    }

    /**
     * Checks run top to bottom and the first match wins. A 401 carrying ACCOUNT_LOCKED becomes
     * RateLimited because that test comes before the 401 test, a 503 with INVALID_OTP becomes
     * ServiceUnavailable, and a 403 with RATE_LIMITED passes the three 403 checks and lands in
     * RateLimited. A 400 with no known reason reaches the last branch and is reported as
     * ServiceUnavailable with the "rejected" text.
     */
    private fun mapLoginOutcome(
        outcome: HttpOutcome,
        allowSetupWithoutSession: Boolean = false
    ): RemoteLoginResult =
        when (outcome) {
            is HttpOutcome.Success -> parseLoginResponse(
                outcome.body,
                allowSetupWithoutSession = allowSetupWithoutSession
            )
            is HttpOutcome.HttpError -> {
                val (reason, detail) = extractReasonDetail(outcome.body)
                when {
                    outcome.code == 403 && reason == "PASSWORD_NOT_SET" ->
                        RemoteLoginResult.PasswordNotSet(
                            detail ?: "Set your password in the Admin Console or via Email Setup first."
                        )
                    outcome.code == 403 && reason == "PENDING_APPROVAL" ->
                        RemoteLoginResult.PendingApproval(
                            detail ?: "Account is awaiting Cradle terminal provisioning & admin approval."
                        )
                    outcome.code == 403 && reason == "ACCOUNT_SUSPENDED" ->
                        RemoteLoginResult.Suspended(detail ?: "Account is suspended.")
                    // Device and operator reasons match at any status code. A null reason is never
                    // in the set, so orEmpty below never produces an empty reason in practice.
                    reason in setOf(
                        "DEVICE_ID_REQUIRED",
                        "DEVICE_OTHER_MERCHANT",
                        "DEVICE_NOT_APPROVED",
                        "DEVICE_NOT_BOUND_TO_MERCHANT",
                        "OPERATOR_DEVICE_NOT_AUTHORIZED",
                        "OPERATOR_PIN_NOT_SET",
                        "OPERATOR_LOGIN_DISABLED",
                        "RECENT_PASSWORD_RESET"
                    ) -> {
                        RemoteLoginResult.DeviceRejected(
                            reason = reason.orEmpty(),
                            message = detail ?: "Device or operator check refused sign-in."
                        )
                    }
                    outcome.code == 429 || reason == "ACCOUNT_LOCKED" || reason == "RATE_LIMITED" ->
                        RemoteLoginResult.RateLimited(
                            detail ?: "Too many attempts. Try again later."
                        )
                    // Any 5xx status is treated as an outage, whatever reason it carries, unless
                    // one of the earlier branches already matched.
                    outcome.code >= 500 || reason == "EMAIL_2FA_UNAVAILABLE" ->
                        RemoteLoginResult.ServiceUnavailable(
                            detail
                                ?: "Sign-in service unavailable right now (HTTP ${outcome.code}). Try again later."
                        )
                    outcome.code == 401 || reason in setOf(
                        "INVALID_CREDENTIALS",
                        "INVALID_OPERATOR_CREDENTIALS",
                        "INVALID_OTP",
                        "CHALLENGE_EXPIRED"
                    ) ->
                        RemoteLoginResult.InvalidCredentials(
                            detail ?: "Invalid login credentials."
                        )
                    else ->
                        RemoteLoginResult.ServiceUnavailable(
                            detail
                                ?: "Sign-in request was rejected (HTTP ${outcome.code}). Try again later."
                        )
                }
            }
            is HttpOutcome.TransportFailure -> RemoteLoginResult.NetworkError(outcome.message)
        }

    /**
     * For a 2xx body, a missing maskedEmail becomes the phrase "your email" so it can be placed
     * straight into a message, and a missing expiry becomes 600 seconds. A 2xx body that is not
     * JSON is reported as Error, not as Sent.
     */
    private fun mapOtpOutcome(outcome: HttpOutcome): RemoteOtpSentResult =
        when (outcome) {
            is HttpOutcome.Success -> {
                val root = runCatching { JSONObject(outcome.body) }.getOrNull()
                    ?: return RemoteOtpSentResult.Error("Unexpected verification response.")
                RemoteOtpSentResult.Sent(
                    maskedEmail = root.optString("maskedEmail", "your email"),
                    expiresInSeconds = root.optLong("expiresInSeconds", 600L)
                )
            }
            is HttpOutcome.HttpError -> {
                val (reason, detail) = extractReasonDetail(outcome.body)
                // Only a 429 status or a cooldown or rate reason counts as throttling; every other
                // failure, 5xx included, becomes a plain Error.
                if (outcome.code == 429 || reason == "OTP_COOLDOWN" || reason == "RATE_LIMITED") {
                    RemoteOtpSentResult.RateLimited(
                        detail ?: "Please wait before requesting another code."
                    )
                } else {
                    RemoteOtpSentResult.Error(
                        detail ?: "Could not send verification code (HTTP ${outcome.code})."
                    )
                }
            }
            is HttpOutcome.TransportFailure -> RemoteOtpSentResult.NetworkError(outcome.message)
        }

    /**
     * Adds the five device descriptors under fixed keys when identity is present. With a null
     * identity the payload carries no device keys, and the server then decides whether that is
     * acceptable (for example DEVICE_ID_REQUIRED).
     */
    private fun appendIdentity(payload: JSONObject, identity: DeviceIdentityInfo?) {
        if (identity == null) return
        payload.put("deviceSerial", identity.deviceSerial)
        payload.put("deviceModel", identity.model)
        payload.put("deviceManufacturer", identity.manufacturer)
        payload.put("osVersion", identity.osVersion)
        payload.put("keyFingerprintSha256", identity.keyFingerprintSha256)
    }

    /**
     * Reads account JSON leniently: missing fields get defaults instead of failing. The role is
     * upper-cased before matching, so "supervisor" maps to SUPERVISOR, and a missing or unknown
     * role maps to CASHIER.
     */
    private fun parseProfile(obj: JSONObject): RemoteMerchantProfile {
        val roleName = (obj.optNullableString("role") ?: "CASHIER").uppercase()
        val role = when (roleName) {
            "SUPERVISOR" -> CashierRole.SUPERVISOR
            "ADMIN" -> CashierRole.ADMIN
            "OWNER" -> CashierRole.OWNER
            else -> CashierRole.CASHIER
        }
        // Entries are trimmed, blanks are dropped and duplicates collapse in the set: ["refund", "
        // refund ", ""] gives {"refund"}. A missing array gives an empty set.
        val permArr = obj.optJSONArray("permissions")
        val perms = if (permArr != null) {
            buildSet {
                for (i in 0 until permArr.length()) {
                    val p = permArr.optString(i).trim()
                    if (p.isNotEmpty()) add(p)
                }
            }
        } else {
            emptySet()
        }
        // Device fingerprints are cleaned the same way as permissions: trimmed, blanks dropped,
        // duplicates collapsed, and an empty set when the array is absent.
        val devArr = obj.optJSONArray("allowedDeviceFingerprints")
        val devices = if (devArr != null) {
            buildSet {
                for (i in 0 until devArr.length()) {
                    val p = devArr.optString(i).trim()
                    if (p.isNotEmpty()) add(p)
                }
            }
        } else {
            emptySet()
        }
        // email2faEnabled and emailVerified default to true when absent, while hasOperatorPin and
        // operatorLoginEnabled default to false. status falls back to "ACTIVE" and loginMode to
        // "EMAIL_PASSWORD". cradleTerminalId, avatarBase64 and operatorLoginCode stay null when
        // missing.
        return RemoteMerchantProfile(
            id = obj.optNullableString("id").orEmpty(),
            email = obj.optNullableString("email").orEmpty(),
            fullName = obj.optNullableString("fullName") ?: "Operator",
            businessName = obj.optNullableString("businessName") ?: "GWABS Merchant",
            phone = obj.optNullableString("phone").orEmpty(),
            role = role,
            status = obj.optNullableString("status") ?: "ACTIVE",
            cradleTerminalId = obj.optNullableString("cradleTerminalId"),
            email2faEnabled = obj.optBoolean("email2faEnabled", true),
            emailVerified = obj.optBoolean("emailVerified", true),
            avatarBase64 = obj.optNullableString("avatarBase64"),
            permissions = perms,
            operatorLoginCode = obj.optNullableString("operatorLoginCode"),
            hasOperatorPin = obj.optBoolean("hasOperatorPin", false),
            operatorLoginEnabled = obj.optBoolean("operatorLoginEnabled", false),
            allowedDeviceFingerprints = devices,
            loginMode = obj.optNullableString("loginMode") ?: "EMAIL_PASSWORD"
        )
    }

    /**
     * A body that is not a JSON object, such as an HTML error page or an empty body, gives (null,
     * null), so every caller uses its own fallback text. The human-readable part prefers "detail"
     * and falls back to "message".
     */
    private fun extractReasonDetail(body: String): Pair<String?, String?> {
        val obj = runCatching { JSONObject(body) }.getOrNull() ?: return null to null
        return obj.optNullableString("reason") to (
            obj.optNullableString("detail") ?: obj.optNullableString("message")
        )
    }

    /**
     * The signup response body is itself the account object; any 2xx JSON object is accepted as
     * Submitted.
     */
    internal fun parseSignupResponse(body: String): RemoteSignupResult {
        val root = runCatching { JSONObject(body) }.getOrNull()
            ?: return RemoteSignupResult.Rejected("BAD_RESPONSE", "Unexpected server response.")
        return RemoteSignupResult.Submitted(parseProfile(root))
    }

    internal fun parseSignupEmailVerifyResponse(
        body: String,
        requestedEmail: String
    ): RemoteSignupResult {
        val root = runCatching { JSONObject(body) }.getOrNull()
            ?: return RemoteSignupResult.Rejected("BAD_RESPONSE", "Unexpected server response.")
        // Either flag is accepted as confirmation. A 2xx reply that sets neither flag is rejected
        // as BAD_RESPONSE, not treated as success.
        val verified = root.optBoolean("verified", false) || root.optBoolean("emailVerified", false)
        if (!verified) {
            return RemoteSignupResult.Rejected(
                "BAD_RESPONSE",
                "Unexpected verification response."
            )
        }
        val profile = parseProfile(root)
        // emailVerified is forced to true because the server has just confirmed it, which
        // overrides whatever parseProfile read. A blank email is replaced by the address the
        // caller submitted.
        val filled = if (profile.email.isBlank()) {
            profile.copy(email = requestedEmail, emailVerified = true)
        } else {
            profile.copy(emailVerified = true)
        }
        return RemoteSignupResult.Submitted(filled)
    }

    /**
     * status defaults to "UNKNOWN" and hasPassword to false when the server omits them; a body
     * that is not JSON becomes Error.
     */
    internal fun parseStatusResponse(body: String): RemoteStatusResult {
        val root = runCatching { JSONObject(body) }.getOrNull()
            ?: return RemoteStatusResult.Error("Unexpected status response.")
        return RemoteStatusResult.Found(
            status = root.optNullableString("status") ?: "UNKNOWN",
            hasPassword = root.optBoolean("hasPassword", false)
        )
    }

    /**
     * The interface is sealed, so every when over HttpOutcome above is exhaustive without an else
     * branch.
     */
    private sealed interface HttpOutcome {
        data class Success(val body: String) : HttpOutcome
        data class HttpError(val code: Int, val body: String) : HttpOutcome
        data class TransportFailure(val message: String) : HttpOutcome
    }

    /**
     * The base URL is trimmed and trailing slashes are stripped before the path, which always
     * starts with '/', is appended. A base ending in "api//" therefore joins as "api/sdk/v1/...",
     * with one slash.
     */
    private fun requestJson(
        method: String,
        baseUrl: String,
        path: String,
        jsonBody: String? = null,
        bearerToken: String? = null
    ): HttpOutcome {
        val base = baseUrl.trim().trimEnd('/')
        // Returns before any connection is opened, so conn stays null and the finally block below
        // does nothing on this path.
        if (base.isBlank()) return HttpOutcome.TransportFailure("Control server URL is not configured.")
        // Each request bypasses caches and asks the server to close the connection.
        var conn: HttpURLConnection? = null
        return try {
            // A malformed base URL throws MalformedURLException, an IOException, so it is reported
            // as "Network unavailable (MalformedURLException)." and not as a configuration error.
            val url = URL("$base$path")
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doInput = true
                useCaches = false
                // Write requests never follow redirects, so the body is not re-sent elsewhere.
                if (!method.equals("GET", ignoreCase = true) && !method.equals("HEAD", ignoreCase = true)) {
                    // Because redirects are not followed for write requests, a 3xx reply to a POST
                    // or PUT comes back as HttpError with that code.
                    instanceFollowRedirects = false
                }
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Connection", "close")
                // A null or blank token sends no Authorization header at all, so the server treats
                // the call as unauthenticated.
                if (!bearerToken.isNullOrBlank()) {
                    setRequestProperty("Authorization", "Bearer $bearerToken")
                }
                if (jsonBody != null) {
                    doOutput = true
                    val bytes = jsonBody.toByteArray(StandardCharsets.UTF_8)
                    // The fixed length must be the UTF-8 byte count, not the character count; "é"
                    // is one character but two bytes. The body is encoded again when it is
                    // written, and the two encodings are identical, so the declared length matches
                    // the bytes sent.
                    setFixedLengthStreamingMode(bytes.size)
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            if (jsonBody != null) {
                conn.outputStream.use { it.write(jsonBody.toByteArray(StandardCharsets.UTF_8)) }
            }
            // Reading responseCode finishes sending the request and waits for the status line, so
            // connect or read timeouts usually appear here as IOExceptions.
            val code = conn.responseCode
            // For non-2xx statuses the body is read from errorStream, because reading inputStream
            // on an error status throws.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = readBoundedResponseBody(stream)
            if (code in 200..299) {
                HttpOutcome.Success(body)
            } else {
                HttpOutcome.HttpError(code, body)
            }
        } catch (e: IOException) {
            // The exception class name is kept so the failure cause stays visible to the caller.
            HttpOutcome.TransportFailure(
                "Network unavailable (${e.javaClass.simpleName})."
            )
        } catch (e: RuntimeException) {
            // Unexpected runtime failures are reported as transport failures too.
            HttpOutcome.TransportFailure(
                "Request failed (${e.javaClass.simpleName})."
            )
        } finally {
            // Runs on success and on both failure paths, so no connection is left open once the
            // call returns.
            conn?.disconnect()
        }
    }
}
