/*
 * Screens opened from the Account tab: the end-of-day report shows a recorded sale's figures and
 * prints them on a USB printer stand-in; the receipt preview (from Terminals & Printers) shows the
 * receipt text under the signed-up business name; a second phone waiting for approval is approved
 * and a bound phone released; Security & PIN saves a Transaction PIN and switches on fingerprint
 * unlock, which then opens the quick lock through the biometric prompt (a rejected finger leaves it locked);
 * Business Profile & KYC accepts the required NDPA consent, saves the profile from its editor and
 * the KYC details from its tier sheet; a new shift's report closes as a Z batch synced to the
 * control plane, and the EOD statement is exported; Security & PIN changes the password and
 * Email 2FA (then, signed out, the login is set up by a mailed code); Terminals & Printers takes a
 * gateway activation code and syncs parameters.
 */
package ng.com.gwabs.merchant.ui

import androidx.lifecycle.ViewModelProvider
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.data.ReceiptFormatter
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.softpos.sdk.DeviceIdentityInfo
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.TxnResult
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.device.BiometricSensor
import stubs.device.ThermalPrinter
import stubs.run.Screen
import stubs.run.SignedInApp

@RunWith(RobolectricTestRunner::class)
@Config(application = MerchantApp::class, shadows = [ThermalPrinter.UsbShadow::class])
class AccountHubScreensTest {

    companion object {
        @BeforeClass @JvmStatic
        fun standIns() = SignedInApp.start()
    }

    @After
    fun shutdown() {
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }

    @Test
    fun endOfDayReportShowsASaleAndPrintsIt() {
        val activity = SignedInApp.signIn("eod@example.com")
        val vm = ViewModelProvider(activity)[SaleViewModel::class.java]
        (activity.application as MerchantApp).obtainDomain().recordTransactionResult(
            // With no processor activated a sale is recorded under the SDK terminal's ids.
            "SALE-EOD-1", 150_000, "566", "PURCHASE", vm.activeCashier!!, SoftPos.status().terminalId, SoftPos.status().merchantId,
            TxnResult.Approved("SALE-EOD-1", "412345******0010", "A1B2C3", "501234567890", requestId = "req-eod-1"),
        )
        val printer = ThermalPrinter.usb(activity)
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.texts().toString(), Screen.tap("End-of-Day Report"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Open Shift Report (X)"))
        assertTrue(Screen.texts().toString(), Screen.texts().contains(formatNairaUi(150_000)))
        assertTrue(Screen.tap("Print"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Sent to printer."))
        val paper = printer.text()
        listOf("OPEN SHIFT REPORT (X)", "SALES TOTALS", "Card Approved").forEach { assertTrue(paper, paper.contains(it)) }
        assertTrue(paper, paper.contains(ReceiptFormatter.money(150_000)))
        printer.close()
    }

    @Test
    fun receiptPreviewFromPrinterSettingsShowsTheReceipt() {
        SignedInApp.signIn("preview@example.com")
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.texts().toString(), Screen.tap("Terminals & Printers"))
        assertTrue(Screen.texts().toString(), Screen.tap("Printer & Display"))
        assertTrue(Screen.texts().toString(), Screen.tap("Preview Receipt Template"))
        assertTrue(Screen.texts().toString(), Screen.tap("Thermal preview"))
        val receipt = Screen.texts().firstOrNull { it.contains("ACME-REF-0042") }.orEmpty()
        // The business name signed up with.
        listOf("Ada Stores", "APPROVED", "NGN 1,000.00", "CASHIER                  Ada Obi").forEach { assertTrue(Screen.texts().toString(), receipt.contains(it)) }
    }

    @Test
    fun aSecondPhoneIsApprovedAndReleased() {
        val email = "release@example.com"
        SignedInApp.signIn(email)
        // Another phone signs in with the business e-mail: it waits for the owner's approval.
        MerchantAuthClient.login(SignedInApp.host.origin, email, "Secret123".toCharArray(), DeviceIdentityInfo("SN-2", "fp-second-phone", "", "P40", "Acme", "14", true, true, true))
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.texts().toString(), Screen.tap("Terminals & Printers"))
        assertTrue(Screen.tap("Registered"))
        assertTrue(Screen.tap("Refresh"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("PENDING"))
        val before = Screen.texts().first { it.startsWith("Registered Terminals") }
        assertTrue(Screen.tap("Approve Device"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Release Device") && !Screen.texts().contains("PENDING"))
        assertTrue(Screen.tap("Release Device"))
        assertTrue(Screen.tap("Confirm Release"))
        assertTrue(Screen.texts().toString(), Screen.waitFor(before.replace(Regex("\\d+"), { (it.value.toInt() - 1).toString() })))
    }

    @Test
    fun passwordAnd2faChangeInTheAppThenAppLoginIsSetUpByMailedCode() {
        SignedInApp.signIn("login@example.com")
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.tap("Set Transaction PIN"))
        assertTrue(Screen.tap("Change Password & 2FA"))
        Screen.type("Current password", "Secret123")
        Screen.type("New password", "Secret456")
        assertTrue(Screen.toggle("Email 2FA"))
        assertTrue(Screen.tap("Send code"))
        Screen.type("Code", SignedInApp.controlPlane.lastOtp("login@example.com").orEmpty())
        assertTrue(Screen.tap("Save"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Saved! Email 2FA is disabled for login@example.com."))
        Screen.tap("Close")

        // Signed out, the sign-in page sets the login up again with a mailed code.
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.tap("Sign out"))
        assertTrue(Screen.texts().toString(), Screen.tap("Set up app login"))
        Screen.type("Email", "login@example.com")
        assertTrue(Screen.tap("Send setup code"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("a 6-digit setup code has been emailed"))
        Screen.type("Code", SignedInApp.controlPlane.lastOtp("login@example.com").orEmpty())
        Screen.type("New password", "Secret789")
        assertTrue(Screen.tap("Save password"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Password saved for login@example.com."))
    }

    @Test
    fun terminalsPageTakesAnActivationCodeAndSyncsParameters() {
        SignedInApp.signIn("activation@example.com")
        SignedInApp.activate("20390001", "2039LA000000001")
        assertTrue(Screen.tap("Sync Parameters"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Parameters updated to", 30_000))
    }

    @Test
    fun pinIsSavedAndFingerprintUnlocksTheQuickLock() {
        val activity = SignedInApp.signIn("security@example.com")
        val vm = ViewModelProvider(activity)[SaleViewModel::class.java]
        BiometricSensor.enroll(activity)
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.texts().toString(), Screen.tap("Set Transaction PIN"))
        Screen.type("Account password", "Secret123")
        Screen.type("New PIN", "1357")
        Screen.type("Confirm PIN", "1357")
        assertTrue(Screen.tap("Save PIN"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("PIN configured"))
        assertTrue(Screen.texts().contains("Update PIN"))

        // On by default: switched off, then on again, each stored.
        assertTrue(Screen.toggle("Fingerprint Quick Unlock"))
        assertFalse(vm.biometricUnlockEnabled || MerchantPreferences(activity).biometricUnlockEnabled)
        assertTrue(Screen.toggle("Fingerprint Quick Unlock"))
        assertTrue(vm.biometricUnlockEnabled && MerchantPreferences(activity).biometricUnlockEnabled)
        vm.lockSession()
        assertTrue(Screen.texts().toString(), Screen.waitFor("Terminal locked"))
        assertTrue(Screen.tap("Use fingerprint"))
        assertTrue(BiometricSensor.answer(false))
        Screen.settle(500)
        assertTrue(vm.quickLockActive)
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Terminal locked"))
        assertTrue(Screen.tap("Use fingerprint"))
        assertTrue(BiometricSensor.answer(true))
        Screen.settle(1000)
        assertFalse(vm.quickLockActive)
        assertFalse(Screen.texts().contains("Terminal locked"))
    }

    private fun check(text: String) = assertTrue("$text not in ${Screen.texts()}", Screen.waitFor(text))

    @Test
    fun businessProfileAcceptsConsentAndSavesProfileAndKyc() {
        val email = "profile@example.com"
        SignedInApp.signIn(email)
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.tap("Business Profile & KYC"))
        check("NDPA-2025.1")
        assertTrue(Screen.tap("Accept NDPA Consent"))
        check("Consent Policy")
        assertFalse(Screen.waitFor("Accept NDPA Consent", 1_000))
        assertTrue(Screen.tap("Edit Profile & Email"))
        assertTrue(Screen.type("Business name", "Ada Superstores"))
        assertTrue(Screen.tap("Save Profile"))
        check("Profile updated cleanly.")
        check("Ada Superstores")
        assertTrue(Screen.tap("KYC & Liveness"))
        assertTrue(Screen.tap("Upload BVN / NIN / CAC"))
        assertTrue(Screen.type("BVN", "22212345678"))
        assertTrue(Screen.type("CAC number", "RC123456"))
        assertTrue(Screen.tap("Save KYC Details"))
        check("Profile saved.")
        val profile = with(SignedInApp.controlPlane.state) { synchronized(this) { account(email)!!.profile.toMap() } }
        assertTrue(profile.toString(), profile["bvn"] == "22212345678" && profile["cacNumber"] == "RC123456" && profile["ndpaVersion"] != null)
    }

    @Test
    fun newShiftClosesAsAZBatchAndTheStatementExports() {
        val email = "shift@example.com"
        SignedInApp.signIn(email)
        assertTrue(Screen.tap("New shift"))
        assertTrue(Screen.tap("Open shift report"))
        assertTrue(Screen.tap("Current shift"))
        // The control plane takes a close only after its start (in seconds).
        Screen.settle(1_200)
        assertTrue(Screen.tap("Close batch"))
        assertTrue(Screen.tap("Password"))
        assertTrue(Screen.type("Supervisor or administrator password", "Secret123"))
        assertTrue(Screen.tap("Close batch"))
        check("Shift Z-Report synced & Owner notified.")
        val shifts = with(SignedInApp.controlPlane.state) { synchronized(this) { business(account(email)!!).shifts.size } }
        assertTrue(shifts == 1)
        assertTrue(Screen.tap("Export CSV"))
        check("Statement ready: eod_settlement_")
    }
}
