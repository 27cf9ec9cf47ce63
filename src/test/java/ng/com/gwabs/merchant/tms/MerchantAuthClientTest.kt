/*
 * MerchantAuthClient against the control-plane stand-in on the HTTPS stand-in host: sign-up with
 * e-mail verification, sign-in with the e-mail code (2FA) and sign-out, the session-expired result
 * on 401, and a reply over the 64 KiB read cap. The codes come from the stand-in's mail log. Also
 * holds the set-up the other client tests share (a host per class, a verified owner's session).
 * These tests run under Robolectric although the clients need no Android class: the host's TLS
 * runs on Conscrypt on both ends, whose trust check fails in a plain JVM (see the report).
 */
package ng.com.gwabs.merchant.tms

import ng.com.gwabs.softpos.sdk.DeviceIdentityInfo
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.controlplane.ControlPlaneStandIn
import stubs.standin.StandInHost

/** A started host with a fresh control-plane stand-in mounted, trusted by this process. */
class ControlPlaneRun {
    val controlPlane = ControlPlaneStandIn()
    val host = StandInHost().apply { ControlPlaneStandIn.PREFIXES.forEach { mount(it, controlPlane.handler) } }
        .start().also { it.trustInThisProcess() }
    val base get() = host.origin

    /** Signs up [email], verifies it with the mailed code and signs in through 2FA; the session token. */
    fun ownerSession(email: String, password: String = "Secret123"): String {
        MerchantAuthClient.signup(base, "Ada Obi", "Ada Stores", email, "08030000000", password.toCharArray(), null)
        MerchantAuthClient.verifySignupEmail(base, email, controlPlane.lastOtp(email)!!)
        val challenge = MerchantAuthClient.login(base, email, password.toCharArray(), null) as RemoteLoginResult.RequiresEmail2fa
        val session = MerchantAuthClient.verifyEmail2fa(base, challenge.challengeToken, controlPlane.lastOtp(email)!!)
        return (session as RemoteLoginResult.Success).sessionToken
    }
}

@RunWith(RobolectricTestRunner::class)
class MerchantAuthClientTest {

    companion object {
        // Started in the first test, not before the class: Robolectric installs the TLS provider
        // the host's client side needs when it sets up a test.
        private val run by lazy { ControlPlaneRun() }
        private val base get() = run.base
        private val device = DeviceIdentityInfo("SN-1", "fp-aa", "", "P30", "Acme", "14", true, true, true)

        @AfterClass @JvmStatic
        fun stop() = run.host.stop()
    }

    @Test
    fun signUpIsVerifiedWithTheMailedCodeBeforeSignInIsAllowed() {
        val email = "new@shop.ng"
        val submitted = MerchantAuthClient.signup(base, " Bola Ade ", "Bola Mart", email, "0803", "Passw0rdX".toCharArray(), device, bvn = "12345678901")
        assertFalse((submitted as RemoteSignupResult.Submitted).account.emailVerified)
        assertTrue(MerchantAuthClient.login(base, email, "Passw0rdX".toCharArray(), device) is RemoteLoginResult.PendingApproval)
        val again = MerchantAuthClient.signup(base, "B", "B", email, "0803", "Passw0rdX".toCharArray(), null)
        assertEquals("EMAIL_EXISTS", (again as RemoteSignupResult.Rejected).reason)

        val code = run.controlPlane.lastOtp(email)!!
        val wrong = MerchantAuthClient.verifySignupEmail(base, email, if (code == "000000") "111111" else "000000")
        assertEquals("INVALID_OTP", (wrong as RemoteSignupResult.Rejected).reason)
        val verified = MerchantAuthClient.verifySignupEmail(base, email, " $code ") as RemoteSignupResult.Submitted
        assertEquals("Bola Ade", verified.account.fullName)
        assertTrue(verified.account.emailVerified)
        assertEquals("ACTIVE", (MerchantAuthClient.checkStatus(base, email, "SN-1") as RemoteStatusResult.Found).status)
    }

    @Test
    fun signInNeedsTheEmailCodeAndSignOutEndsTheSession() {
        val email = "owner2fa@shop.ng"
        run.ownerSession(email)
        assertTrue(MerchantAuthClient.login(base, email, "Wrong1234".toCharArray(), device) is RemoteLoginResult.InvalidCredentials)

        val challenge = MerchantAuthClient.login(base, email, "Secret123".toCharArray(), device) as RemoteLoginResult.RequiresEmail2fa
        assertEquals("ow***@shop.ng", challenge.maskedEmail)
        val code = run.controlPlane.lastOtp(email)!!
        assertTrue(MerchantAuthClient.verifyEmail2fa(base, challenge.challengeToken, if (code == "000000") "111111" else "000000") is RemoteLoginResult.InvalidCredentials)
        val success = MerchantAuthClient.verifyEmail2fa(base, challenge.challengeToken, code) as RemoteLoginResult.Success
        assertEquals("OWNER", success.account.role.name)
        assertTrue("payouts" in success.account.permissions)
        assertTrue(run.controlPlane.isSessionToken(success.sessionToken))
        assertEquals(email, MerchantAuthClient.fetchMyPermissions(base, success.sessionToken)!!.email)
        // The code is used up: the same challenge cannot be completed twice.
        assertTrue(MerchantAuthClient.verifyEmail2fa(base, challenge.challengeToken, code) is RemoteLoginResult.InvalidCredentials)

        assertTrue(MerchantAuthClient.logout(base, success.sessionToken))
        assertTrue(MerchantAuthClient.fetchMe(base, success.sessionToken) is RemoteCredentialsResult.Unauthorized)
        assertFalse(MerchantAuthClient.logout(base, success.sessionToken))
    }

    @Test
    fun anExpiredSessionGivesTheSessionExpiredResult() {
        val token = run.ownerSession("expiring@shop.ng")
        assertTrue(MerchantAuthClient.fetchMe(base, token) is RemoteCredentialsResult.Updated)
        val start = System.currentTimeMillis()
        run.controlPlane.clock = { start + 13 * 3_600_000L }
        try {
            val expired = MerchantAuthClient.fetchMe(base, token)
            assertEquals(RemoteCredentialsResult.Unauthorized("Session expired. Sign in again."), expired)
        } finally {
            run.controlPlane.clock = System::currentTimeMillis
        }
    }

    @Test
    fun aReplyOverTheReadCapIsCutAndNotTakenForAProfile() {
        val token = run.ownerSession("avatar@shop.ng")
        val smallAvatar = "A".repeat(1_000)
        assertTrue(MerchantOperationsClient.updateProfile(base, token, null, null, null, smallAvatar) is WalletApiResult.Ok)
        assertEquals(smallAvatar, (MerchantAuthClient.fetchMe(base, token) as RemoteCredentialsResult.Updated).account.avatarBase64)

        MerchantOperationsClient.updateProfile(base, token, null, null, null, "A".repeat(70_000))
        assertEquals(RemoteCredentialsResult.Error("Unexpected server response."), MerchantAuthClient.fetchMe(base, token))
    }
}
