/*
 * Bundles one language's display texts for navigation, sign-in, dashboard, notifications,
 * receipts, support and terminal status, so screens read every label from a single value.
 */
package ng.com.gwabs.merchant.ui

data class GwabsStrings(
    val language: GwabsLanguage,
    val navHome: String,
    val navCollect: String,
    val navActivity: String,
    val navGrow: String,
    val navMenu: String,
    val merchantSignIn: String,
    val signInWithFingerprint: String,
    val biometricUnlockReady: String,
    val dashboardTitle: String,
    val acceptPayment: String,
    val walletAndPayouts: String,
    val notificationsTitle: String,
    val noNotificationsYet: String,
    val printerGuideBtn: String,
    val emailReceiptBtn: String,
    val shareSocialBtn: String,
    val projectProfileTitle: String,
    val onboardingReqTitle: String,
    val supportDeskTitle: String,
    val languageTitle: String,
    val terminalReady: String,
    val refreshingTerminal: String,
    val refreshTerminalBtn: String
)
