/*
 * Stand-in for the merchant control plane, for runs and tests here: accounts and sessions. Sign-up
 * makes an owner account and its business and mails a code; the e-mail is verified with it before
 * sign-in. Sign-in checks the password (5 misses lock the account 15 min) and, with e-mail 2FA on,
 * answers with a challenge that verify-2fa turns into a session. Operator sign-in takes the
 * operator code and PIN, on an allowed device when a list is set. Also: setup codes, credentials,
 * own profile, status, permissions, and the team (invite makes a staff account with a temporary
 * password and operator code/PIN, the code and PIN mailed to the member; update changes role,
 * status, permissions, devices, PIN).
 */
package stubs.controlplane

import org.json.JSONObject

internal fun authRoutes(s: ControlPlaneState): List<Route> {
    fun identity(call: Call, account: Account) {
        val fp = call.text("keyFingerprintSha256").ifEmpty { return }
        val b = s.business(account)
        if (b.devices.none { it.getString("fingerprint") == fp }) {
            b.devices += JSONObject().put("fingerprint", fp).put("partnerId", b.partnerId)
                .put("status", if (b.devices.isEmpty()) "BOUND" else "PENDING").put("requestedByEmail", account.email)
                .put("deviceModel", call.text("deviceModel")).put("deviceSerial", call.text("deviceSerial"))
                .put("updatedAtEpochSeconds", s.nowSec()).put("approvedBy", if (b.devices.isEmpty()) "auto" else "")
        }
    }

    fun signIn(call: Call, account: Account): Reply {
        identity(call, account)
        if (!account.email2faEnabled) return json(s.openSession(account))
        val challenge = "ch_" + s.secret(16)
        s.challenges[challenge] = account.id to s.nowMs() + 600_000
        val sent = s.sendOtp(account.email, "LOGIN")
        return json(JSONObject().put("requiresEmail2fa", true).put("challengeToken", challenge)
            .put("maskedEmail", sent.getString("maskedEmail")).put("otpExpiresInSeconds", 600))
    }

    fun gate(account: Account) {
        if (account.lockedUntilMs > s.nowMs()) refuse(429, "ACCOUNT_LOCKED", "Too many failed attempts. Try again in 15 minutes.")
        if (account.status == "SUSPENDED") refuse(403, "ACCOUNT_SUSPENDED", "This account is suspended.")
        if (!account.emailVerified) refuse(403, "PENDING_APPROVAL", "Verify your e-mail address first.")
    }

    fun missed(account: Account?, reason: String, detail: String): Nothing {
        if (account != null && ++account.failedLogins >= 5) {
            account.lockedUntilMs = s.nowMs() + 15 * 60_000
            account.failedLogins = 0
        }
        refuse(401, reason, detail)
    }

    fun challengeAccount(call: Call): Account {
        val (id, expires) = s.challenges[call.text("challengeToken")]
            ?: refuse(401, "CHALLENGE_EXPIRED", "Sign in again to get a new code.")
        if (expires < s.nowMs()) refuse(401, "CHALLENGE_EXPIRED", "Sign in again to get a new code.")
        return s.accounts.first { it.id == id }
    }

    fun password(value: String): String =
        value.takeIf { it.length >= 8 && it.any(Char::isDigit) && it.any(Char::isLetter) }
            ?: refuse(400, "WEAK_PASSWORD", "A password needs 8 or more characters with letters and digits.")

    fun member(call: Call): Account {
        call.need("team")
        return s.accounts.firstOrNull { it.id == call.params["id"] && it.partnerId == call.account.partnerId }
            ?: refuse(404, "NOT_FOUND", "No such team member.")
    }

    fun operatorCode(): String = generateSequence { "OP" + s.digits(6) }.first { code -> s.accounts.none { it.operatorLoginCode == code } }

    fun pin(value: String): String =
        value.takeIf { Regex("\\d{4,6}").matches(it) } ?: refuse(400, "INVALID_PIN", "An operator PIN is 4 to 6 digits.")

    return listOf(
        Route("POST", "/sdk/v1/merchant/signup", auth = false) { call ->
            val email = call.required("email").lowercase()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) refuse(400, "INVALID_EMAIL", "Enter a valid e-mail address.")
            if (s.account(email) != null) refuse(409, "EMAIL_EXISTS", "An account already uses $email.")
            val partnerId = s.newId("PTN")
            val account = Account(s.newId("ACC"), partnerId, email, call.required("fullName"), call.required("businessName"), call.required("phone"), "OWNER")
            account.passwordHash = s.hash(password(call.body.optString("password")))
            account.status = "PENDING_VERIFICATION"
            account.emailVerified = false
            listOf("bvn", "nin", "rcNumber", "businessAddress", "businessCategory").forEach { k ->
                call.text(k).takeIf { it.isNotEmpty() }?.let { account.profile[k] = it }
            }
            s.accounts += account
            s.businesses[partnerId] = Business(partnerId, account.id)
            s.sendOtp(email, "SIGNUP")
            json(account.toJson(), 201)
        },
        Route("POST", "/sdk/v1/merchant/signup/verify-email", auth = false) { call ->
            val account = s.account(call.required("email")) ?: refuse(404, "NOT_FOUND", "No sign-up for this e-mail.")
            s.checkOtp(account.email, "SIGNUP", call.required("otpCode"))
            account.emailVerified = true
            account.status = "ACTIVE"
            json(account.toJson().put("verified", true))
        },
        Route("POST", "/sdk/v1/merchant/signup/resend-code", auth = false) { call ->
            val account = s.account(call.required("email"))?.takeIf { !it.emailVerified }
                ?: refuse(400, "NOTHING_TO_VERIFY", "No unverified sign-up for this e-mail.")
            json(s.sendOtp(account.email, "SIGNUP", resend = true))
        },
        Route("POST", "/sdk/v1/merchant/login", auth = false) { call ->
            val account = s.account(call.text("email"))
            if (account != null) gate(account)
            if (account != null && account.passwordHash == null) refuse(403, "PASSWORD_NOT_SET", "Set a password with the e-mail setup first.")
            if (account == null || account.passwordHash != s.hash(call.body.optString("password"))) {
                missed(account, "INVALID_CREDENTIALS", "E-mail or password is not correct.")
            }
            account.failedLogins = 0
            signIn(call, account)
        },
        Route("POST", "/sdk/v1/merchant/operator-login", auth = false) { call ->
            val account = s.accounts.firstOrNull { it.operatorLoginCode != null && it.operatorLoginCode == call.text("operatorCode").uppercase() }
                ?: refuse(401, "INVALID_OPERATOR_CREDENTIALS", "Operator code or PIN is not correct.")
            gate(account)
            if (!account.operatorLoginEnabled) refuse(403, "OPERATOR_LOGIN_DISABLED", "Operator sign-in is off for this account.")
            if (account.operatorPinHash == null) refuse(403, "OPERATOR_PIN_NOT_SET", "No operator PIN is set.")
            val fp = call.text("keyFingerprintSha256")
            if (account.allowedDeviceFingerprints.isNotEmpty() && fp !in account.allowedDeviceFingerprints) {
                refuse(403, "OPERATOR_DEVICE_NOT_AUTHORIZED", "This device is not allowed for this operator.")
            }
            if (account.operatorPinHash != s.hash(call.body.optString("operatorPin"))) {
                missed(account, "INVALID_OPERATOR_CREDENTIALS", "Operator code or PIN is not correct.")
            }
            account.failedLogins = 0
            identity(call, account)
            json(s.openSession(account).apply { getJSONObject("account").put("loginMode", "OPERATOR_CODE") })
        },
        Route("POST", "/sdk/v1/merchant/verify-2fa", auth = false) { call ->
            val account = challengeAccount(call)
            s.checkOtp(account.email, "LOGIN", call.required("otpCode"), status = 401)
            s.challenges.remove(call.text("challengeToken"))
            json(s.openSession(account))
        },
        Route("POST", "/sdk/v1/merchant/resend-2fa", auth = false) { call ->
            json(s.sendOtp(challengeAccount(call).email, "LOGIN", resend = true))
        },
        Route("POST", "/sdk/v1/merchant/logout") { call ->
            s.closeSession(call.token!!)
            json(JSONObject().put("loggedOut", true))
        },
        Route("GET", "/sdk/v1/merchant/me/permissions") { call -> json(call.account.toJson()) },
        Route("GET", "/sdk/v1/merchant/me") { call -> json(call.account.toJson()) },
        Route("POST", "/sdk/v1/merchant/request-setup-code", auth = false) { call ->
            val email = call.required("email")
            val account = s.account(email)
            // Unknown addresses get the same answer and no mail, so the call tells nothing.
            if (account == null) json(JSONObject().put("maskedEmail", s.masked(email)).put("expiresInSeconds", 600))
            else json(s.sendOtp(account.email, "SETUP", resend = true))
        },
        Route("POST", "/sdk/v1/merchant/complete-setup", auth = false) { call ->
            val account = s.account(call.required("email")) ?: refuse(400, "INVALID_OTP", "The code is not correct.")
            s.checkOtp(account.email, "SETUP", call.required("otpCode"))
            account.passwordHash = s.hash(password(call.body.optString("newPassword")))
            account.email2faEnabled = call.body.optBoolean("email2faEnabled", true)
            account.emailVerified = true
            if (account.status == "PENDING_VERIFICATION") account.status = "ACTIVE"
            identity(call, account)
            json(JSONObject().put("account", account.toJson()))
        },
        Route("POST", "/sdk/v1/merchant/me/2fa-disable-code") { call -> json(s.sendOtp(call.account.email, "DISABLE_2FA")) },
        Route("PUT", "/sdk/v1/merchant/me/credentials") { call ->
            val account = call.account
            val newPassword = call.body.optString("newPassword")
            if (newPassword.isNotEmpty()) {
                if (account.passwordHash != null && account.passwordHash != s.hash(call.body.optString("currentPassword"))) {
                    refuse(400, "INVALID_CREDENTIALS", "The current password is not correct.")
                }
                account.passwordHash = s.hash(password(newPassword))
            }
            val want2fa = call.body.optBoolean("email2faEnabled", account.email2faEnabled)
            if (account.email2faEnabled && !want2fa) {
                s.checkOtp(account.email, "DISABLE_2FA", call.text("otpCode").ifEmpty { refuse(400, "OTP_REQUIRED", "Enter the code mailed to you.") })
            }
            account.email2faEnabled = want2fa
            json(account.toJson())
        },
        Route("GET", "/sdk/v1/merchant/status", auth = false) { call ->
            val account = s.account(call.query["email"].orEmpty())
            json(JSONObject().put("status", account?.status ?: "NOT_FOUND").put("hasPassword", account?.passwordHash != null))
        },
        Route("PUT", "/sdk/v1/merchant/me/profile") { call ->
            val a = call.account
            call.text("fullName").takeIf { it.isNotEmpty() }?.let { a.fullName = it }
            call.text("businessName").takeIf { it.isNotEmpty() }?.let { name -> s.accounts.filter { it.partnerId == a.partnerId }.forEach { it.businessName = name } }
            if (call.body.has("phone")) a.phone = call.text("phone")
            if (call.body.has("avatarBase64")) a.avatarBase64 = call.body.optString("avatarBase64").ifBlank { null }
            json(a.toJson())
        },
        Route("GET", "/sdk/v1/merchant/team") { call ->
            call.need("team")
            json(jsonArray(s.accounts.filter { it.partnerId == call.account.partnerId }.map { it.toJson() }))
        },
        Route("POST", "/sdk/v1/merchant/team/invite") { call ->
            call.need("team")
            val email = call.required("email").lowercase()
            if (s.account(email) != null) refuse(409, "EMAIL_EXISTS", "An account already uses $email.")
            val role = call.required("role").uppercase()
            if (role !in setOf("ADMIN", "SUPERVISOR", "CASHIER")) refuse(400, "INVALID_ROLE", "Staff can be ADMIN, SUPERVISOR or CASHIER.")
            val staff = Account(s.newId("ACC"), call.account.partnerId, email, call.required("fullName"), call.account.businessName, call.text("phone"), role)
            val tempPassword = call.body.optString("initialPassword").ifBlank { "Tmp" + s.secret(4) + "9" }
            staff.passwordHash = s.hash(password(tempPassword))
            staff.email2faEnabled = false
            call.body.optJSONArray("customPermissions")?.let { arr -> staff.customPermissions = (0 until arr.length()).map { arr.getString(it) }.toSet() }
            call.body.optJSONArray("allowedDeviceFingerprints")?.let { arr -> staff.allowedDeviceFingerprints = (0 until arr.length()).map { arr.getString(it) }.toSet() }
            var tempPin: String? = null
            if (call.body.optBoolean("enableOperatorLogin", true)) {
                staff.operatorLoginEnabled = true
                staff.operatorLoginCode = operatorCode()
                val chosen = call.text("operatorPin")
                val operatorPin = if (chosen.isNotEmpty()) pin(chosen) else s.digits(4).also { tempPin = it }
                staff.operatorPinHash = s.hash(operatorPin)
                s.mailOperatorLogin(email, staff.operatorLoginCode!!, operatorPin)
            }
            s.accounts += staff
            s.sendOtp(email, "INVITE")
            json(JSONObject().put("member", staff.toJson()).put("temporaryPassword", tempPassword)
                .put("operatorLoginCode", staff.operatorLoginCode ?: JSONObject.NULL).put("temporaryOperatorPin", tempPin ?: JSONObject.NULL), 201)
        },
        Route("PUT", "/sdk/v1/merchant/team/{id}") { call ->
            val m = member(call)
            if (m.role == "OWNER" && m.id != call.account.id) refuse(403, "FORBIDDEN", "The owner cannot be changed by staff.")
            call.text("role").takeIf { it.isNotEmpty() }?.uppercase()?.let {
                if (it !in Account.ROLE_PERMISSIONS || (it == "OWNER") != (m.role == "OWNER")) refuse(400, "INVALID_ROLE", "Role $it cannot be set here.")
                m.role = it
            }
            call.text("status").takeIf { it.isNotEmpty() }?.uppercase()?.let {
                if (it !in setOf("ACTIVE", "SUSPENDED")) refuse(400, "INVALID_STATUS", "Status is ACTIVE or SUSPENDED.")
                m.status = it
            }
            call.body.optJSONArray("customPermissions")?.let { arr -> m.customPermissions = (0 until arr.length()).map { arr.getString(it) }.toSet() }
            call.body.optJSONArray("allowedDeviceFingerprints")?.let { arr -> m.allowedDeviceFingerprints = (0 until arr.length()).map { arr.getString(it) }.toSet() }
            if (call.body.has("operatorLoginEnabled")) m.operatorLoginEnabled = call.body.getBoolean("operatorLoginEnabled")
            call.text("newOperatorPin").takeIf { it.isNotEmpty() }?.let { m.operatorPinHash = s.hash(pin(it)) }
            if (call.body.optBoolean("regenerateOperatorCode")) m.operatorLoginCode = operatorCode()
            json(m.toJson())
        },
    )
}
