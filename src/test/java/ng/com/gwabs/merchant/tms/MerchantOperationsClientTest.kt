/*
 * MerchantOperationsClient against the control-plane stand-in: a team invite whose operator signs in
 * with code and PIN (MerchantAuthClient.operatorLogin), shift close and history, verify-or-reverse
 * of a recorded collection, NDPA consent, the EOD statement as CSV and PDF, and a 401.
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

@RunWith(RobolectricTestRunner::class)
class MerchantOperationsClientTest {

    companion object {
        // Started in the first test, not before the class: Robolectric installs the TLS provider
        // the host's client side needs when it sets up a test.
        private val run by lazy { ControlPlaneRun() }
        /**
         * One owner session is shared by all tests here. OWNER is also the account the control
         * plane credits directly in recordCollection, bypassing HTTP.
         */
        private val token by lazy { run.ownerSession(OWNER) }
        private val base get() = run.base
        private const val OWNER = "team@shop.ng"

        @AfterClass @JvmStatic
        fun stop() = run.host.stop()
    }

    /**
     * Unwraps an Ok result or fails with the full result in the message.
     */
    private fun <T> ok(result: WalletApiResult<T>): T = (result as? WalletApiResult.Ok)?.data ?: throw AssertionError("not Ok: $result")

    /**
     * The fingerprint is the only part that differs between calls. Operator login compares it with
     * the invite's allowed fingerprints.
     */
    private fun device(fp: String) = DeviceIdentityInfo("SN-9", fp, "", "P30", "Acme", "14", true, true, true)

    @Test
    fun invitedCashierSignsInWithOperatorCodeAndPinOnAnAllowedDevice() {
        // The role is sent in lower case and comes back as the CASHIER role. The member is given
        // the sales and shifts permissions without any being asked for.
        val invite = ok(MerchantOperationsClient.inviteStaff(base, token, "Tolu Ade", "tolu@shop.ng", "0807", "cashier", null,
            allowedDeviceFingerprints = setOf("fp-till-1")))
        assertEquals("CASHIER", invite.member.role.name)
        assertEquals(setOf("sales", "shifts"), invite.member.permissions)
        // The invite response carries the login code and a temporary PIN; the test needs both to
        // be present.
        val code = invite.operatorLoginCode!!
        val pin = invite.temporaryOperatorPin!!
        assertTrue(ok(MerchantOperationsClient.listTeam(base, token)).any { it.email == "tolu@shop.ng" })
        // Inviting the same email again is a 409, whatever name or role is sent.
        assertEquals(409, (MerchantOperationsClient.inviteStaff(base, token, "T", "tolu@shop.ng", "", "CASHIER", null) as WalletApiResult.Error).code)

        // A lower-cased code with spaces around it still signs in, so the code is matched after
        // trimming and without regard to case.
        val signedIn = MerchantAuthClient.operatorLogin(base, " ${code.lowercase()} ", pin.toCharArray(), device("fp-till-1")) as RemoteLoginResult.Success
        assertEquals("OPERATOR_CODE" to "tolu@shop.ng", signedIn.account.loginMode to signedIn.account.email)
        // The right code and PIN on a device outside the allowed set is a DeviceRejected result
        // with its reason, not invalid credentials.
        val otherDevice = MerchantAuthClient.operatorLogin(base, code, pin.toCharArray(), device("fp-other"))
        assertEquals("OPERATOR_DEVICE_NOT_AUTHORIZED", (otherDevice as RemoteLoginResult.DeviceRejected).reason)
        // Picks a PIN certain to differ from the issued one.
        val wrongPin = if (pin == "0000") "1111" else "0000"
        assertTrue(MerchantAuthClient.operatorLogin(base, code, wrongPin.toCharArray(), device("fp-till-1")) is RemoteLoginResult.InvalidCredentials)
        // A cashier may not manage the team.
        assertEquals(403, (MerchantOperationsClient.listTeam(base, signedIn.sessionToken) as WalletApiResult.Error).code)

        // Only the status is changed, through the named argument.
        val suspended = ok(MerchantOperationsClient.updateStaff(base, token, invite.member.id, status = "SUSPENDED"))
        assertEquals("SUSPENDED", suspended.status)
        // Once suspended, even the right code, PIN and device give a Suspended result.
        assertTrue(MerchantAuthClient.operatorLogin(base, code, pin.toCharArray(), device("fp-till-1")) is RemoteLoginResult.Suspended)
    }

    @Test
    fun closedShiftCarriesItsCashVarianceIntoTheHistory() {
        // The variance is the counted cash less the expected cash: 75_000 − 80_000 = −5_000. The
        // 1_000 and 9_000 are the shift's start and end, as the swapped call below shows.
        val shift = ok(MerchantOperationsClient.closeShiftRemote(base, token, "Tolu", "T-01", 1_000, 9_000, 12, 2, 500_000, 100_000, 3_000, 80_000, 75_000, "short by 50"))
        assertEquals(-5_000L, shift.varianceMinor)
        // The history holds just this shift; the refused close below adds nothing.
        assertEquals(listOf(shift.shiftId), ok(MerchantOperationsClient.listClosedShifts(base, token)).map { it.shiftId })
        val backwards = MerchantOperationsClient.closeShiftRemote(base, token, "Tolu", "T-01", 9_000, 1_000, 0, 0, 0, 0, 0, 0, 0, "")
        // Compares the whole Error, so its reason must equal the value the constructor gives when
        // none is passed.
        assertEquals(WalletApiResult.Error("A shift closes after it starts.", 400), backwards)
    }

    @Test
    fun verifyFindsTheCollectionAndReversalTakesItBackOnce() {
        // Credits 40_000 under reference REV-1 and returns its RRN. The lookups below use the RRN
        // once and the reference once.
        val rrn = run.controlPlane.recordCollection(OWNER, 40_000, "REV-1")
        val before = ok(MerchantWalletClient.fetchWallet(base, token)).availableMinor
        val verified = ok(MerchantOperationsClient.verifyOrReverseTransaction(base, token, null, rrn, requestReversal = false))
        assertEquals(listOf("REV-1", "APPROVED", "00"), listOf(verified.reference, verified.authoritativeStatus, verified.responseCode))
        assertTrue(verified.settledToWallet && !verified.reversed)

        val reversed = ok(MerchantOperationsClient.verifyOrReverseTransaction(base, token, "REV-1", null, requestReversal = true))
        assertTrue(reversed.reversed)
        assertEquals("REVERSED", reversed.authoritativeStatus)
        // The reversal takes back the net credit, not the gross amount. The fee on 40_000 at 50
        // basis points is 200, so the balance falls by 39_800.
        assertEquals(before - 39_800L, ok(MerchantWalletClient.fetchWallet(base, token)).availableMinor)
        // A second reversal request succeeds but leaves the balance unchanged: the credit is taken
        // back once.
        ok(MerchantOperationsClient.verifyOrReverseTransaction(base, token, "REV-1", null, requestReversal = true))
        assertEquals(before - 39_800L, ok(MerchantWalletClient.fetchWallet(base, token)).availableMinor)
        // An unknown reference is an Ok result with found false, not an Error.
        assertFalse(ok(MerchantOperationsClient.verifyOrReverseTransaction(base, token, "NONE", null, false)).found)
    }

    @Test
    fun ndpaConsentIsAcceptedForTheCurrentPolicy() {
        val before = ok(MerchantOperationsClient.getNdpaConsent(base, token))
        assertFalse(before.accepted)
        // Accepting an older policy version than the one required is a 409.
        assertEquals(409, (MerchantOperationsClient.acceptNdpaConsent(base, token, "NDPA-2019") as WalletApiResult.Error).code)
        val accepted = ok(MerchantOperationsClient.acceptNdpaConsent(base, token))
        // With no version given, the accepted version is the one the consent status says is
        // required.
        assertEquals(before.requiredPolicyVersion, accepted.policyVersion)
        // A base address with a trailing slash reaches the same routes.
        assertTrue(ok(MerchantOperationsClient.getNdpaConsent("$base/", token)).accepted)
    }

    @Test
    fun eodStatementComesAsCsvAndAsAPdfOfTheSameRows() {
        // A 10_000 collection carries a 50 fee, so the statement row shows 9950 and 50.
        run.controlPlane.recordCollection(OWNER, 10_000, "EOD-1")
        val (csvName, csv) = ok(MerchantOperationsClient.downloadEodStatement(base, token, "CSV"))
        // The file name carries the partner id and the statement date.
        assertTrue(csvName, csvName.matches(Regex("eod_settlement_PTN-\\d+_\\d{4}-\\d{2}-\\d{2}\\.csv")))
        val rows = String(csv).trim().lines()
        assertEquals("time_utc,account,entry_type,reference,amount_minor,fee_minor,balance_after_minor", rows.first())
        assertTrue(rows.any { it.contains(",CARD_CREDIT,EOD-1,9950,50,") })

        // The format is given as "CSV" above and "pdf" here, and both work, so case does not
        // matter. The base address has a trailing slash.
        val (pdfName, pdf) = ok(MerchantOperationsClient.downloadEodStatement("$base/", token, "pdf"))
        assertTrue(pdfName.endsWith(".pdf"))
        // US-ASCII maps one byte to one char, so character offsets equal byte offsets for the xref
        // check.
        val text = String(pdf, Charsets.US_ASCII)
        assertTrue(text.startsWith("%PDF-1.") && text.trimEnd().endsWith("%%EOF"))
        // The number after the last startxref is the offset of the cross-reference table. It must
        // land exactly on the "xref" keyword.
        val xref = text.substringAfterLast("startxref\n").trim().lines().first().toInt()
        assertTrue(text.startsWith("xref", xref))
        assertTrue(text.contains("EOD-1  9950  50"))
        // An unknown session token is refused with 401 before any statement is built.
        assertEquals(401, (MerchantOperationsClient.downloadEodStatement(base, "expired", "csv") as WalletApiResult.Error).code)
    }
}
