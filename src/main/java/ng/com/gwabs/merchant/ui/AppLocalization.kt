/*
 * Supplies the merchant UI with translated labels and a matching layout direction through Compose
 * composition locals. A language code is resolved to a GwabsLanguage, which selects both a
 * hard-coded GwabsStrings table and right-to-left or left-to-right layout. Both are provided
 * together, so every composable below the provider reads consistent text and direction. Screens
 * read text through LocalGwabsStrings.current, and the provider must wrap them for anything but
 * the English default to take effect.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * Static local: reads of it are not tracked individually, so providing a new value recomposes the
 * whole subtree under the provider. A reader with no provider above it gets the English table.
 */
val LocalGwabsStrings = staticCompositionLocalOf { stringsFor(GwabsLanguage.EN) }

/**
 * Builds a fresh GwabsStrings on every call. The when is an expression with no else branch, so
 * every GwabsLanguage entry needs a branch here, and adding a language without one stops
 * compilation. Each table passes its own language as language, so the strings object records which
 * language produced it.
 */
private fun stringsFor(lang: GwabsLanguage): GwabsStrings = when (lang) {
    GwabsLanguage.EN -> GwabsStrings(
        language = lang,
        navHome = "Home", navCollect = "New Sale", navActivity = "Activity", navGrow = "Services", navMenu = "Menu",
        merchantSignIn = "Merchant Sign In", signInWithFingerprint = "Unlock with Fingerprint",
        biometricUnlockReady = "Resume saved encrypted session with device biometric",
        dashboardTitle = "Merchant Dashboard", acceptPayment = "Accept Payment", walletAndPayouts = "Business Accounts",
        notificationsTitle = "Notifications Center",
        noNotificationsYet = "No notifications yet. Live payment & settlement alerts appear here automatically.",
        printerGuideBtn = "BT Printer Setup Guide", emailReceiptBtn = "Email Receipt",
        shareSocialBtn = "WhatsApp / Share", projectProfileTitle = "GWABS SoftPOS · Profile",
        onboardingReqTitle = "Merchant & Partner Requirements", supportDeskTitle = "Support & Compliance Desk",
        languageTitle = "App Language & Layout",
        terminalReady = "Terminal Ready", refreshingTerminal = "Refreshing…", refreshTerminalBtn = "Refresh"
    )
    // Only the text is Arabic here. The switch to right-to-left layout comes from the language's
    // rtl flag in ProvideGwabsLocalization, not from this table.
    GwabsLanguage.AR -> GwabsStrings(
        language = lang,
        navHome = "الرئيسية", navCollect = "بيع جديد", navActivity = "السجل", navGrow = "النمو", navMenu = "القائمة",
        merchantSignIn = "تسجيل دخول التاجر", signInWithFingerprint = "فتح بالبصمة",
        biometricUnlockReady = "استئناف الجلسة المشفرة ببصمة الجهاز",
        dashboardTitle = "لوحة تحكم التاجر", acceptPayment = "بيع جديد", walletAndPayouts = "المحفظة والتسويات",
        notificationsTitle = "مركز الإشعارات",
        noNotificationsYet = "لا توجد إشعارات بعد. ستظهر تنبيهات الدفع والتسوية الفورية هنا.",
        printerGuideBtn = "دليل ربط طابعة البلوتوث", emailReceiptBtn = "إرسال الإيصال بالبريد",
        shareSocialBtn = "مشاركة عبر واتساب", projectProfileTitle = "ملف GWABS SoftPOS",
        onboardingReqTitle = "متطلبات تسجيل التجار والشركاء", supportDeskTitle = "الدعم والامتثال",
        languageTitle = "لغة التطبيق والاتجاه", terminalReady = "الجهاز جاهز",
        refreshingTerminal = "جارٍ التحديث…", refreshTerminalBtn = "تحديث"
    )
    GwabsLanguage.FR -> GwabsStrings(
        language = lang,
        navHome = "Accueil", navCollect = "Nouvelle Vente", navActivity = "Activité", navGrow = "Croître", navMenu = "Menu",
        merchantSignIn = "Connexion Marchand", signInWithFingerprint = "Déverrouiller par Empreinte",
        biometricUnlockReady = "Reprendre la session chiffrée via biométrie",
        dashboardTitle = "Tableau de Bord Marchand", acceptPayment = "Nouvelle Vente",
        walletAndPayouts = "Portefeuille & Virements",
        notificationsTitle = "Centre de Notifications",
        noNotificationsYet = "Aucune notification pour le moment. Les alertes de paiement s'afficheront ici.",
        printerGuideBtn = "Guide Imprimante Bluetooth", emailReceiptBtn = "Envoyer Reçu par E-mail",
        shareSocialBtn = "Partager / WhatsApp", projectProfileTitle = "Profil GWABS SoftPOS",
        onboardingReqTitle = "Conditions d'Intégration Marchand", supportDeskTitle = "Support & Conformité",
        languageTitle = "Langue de l'Application", terminalReady = "Terminal Prêt",
        refreshingTerminal = "Actualisation…", refreshTerminalBtn = "Actualiser"
    )
    GwabsLanguage.SW -> GwabsStrings(
        language = lang,
        navHome = "Nyumbani", navCollect = "Mauzo Mapya", navActivity = "Shughuli", navGrow = "Kuza", navMenu = "Menyu",
        merchantSignIn = "Ingia Kwenye Akaunti", signInWithFingerprint = "Fungua kwa Alama ya Kidole",
        biometricUnlockReady = "Endelea na kikao kilichosimbwa kwa bayometriki",
        dashboardTitle = "Dashibodi ya Mfanyabiashara", acceptPayment = "Mauzo Mapya",
        walletAndPayouts = "Pochi & Malipo ya Benki",
        notificationsTitle = "Kituo cha Arifa",
        noNotificationsYet = "Hakuna arifa bado. Arifa za malipo zitaonekana hapa moja kwa moja.",
        printerGuideBtn = "Mwongozo wa Printa ya Bluetooth", emailReceiptBtn = "Tuma Risiti kwa Barua Pepe",
        shareSocialBtn = "Shiriki / WhatsApp", projectProfileTitle = "Wasifu wa GWABS SoftPOS",
        onboardingReqTitle = "Masharti ya Usajili wa Mfanyabiashara", supportDeskTitle = "Dawati la Msaada na Uzingatiaji",
        languageTitle = "Lugha ya Programu", terminalReady = "Mashine Tayari",
        refreshingTerminal = "Inasasisha…", refreshTerminalBtn = "Sasisha"
    )
}

/**
 * Wraps content so that it sees the strings and layout direction for languageCode. Both locals are
 * set in one provider call, so text and direction always come from the same resolved language.
 */
@Composable
fun ProvideGwabsLocalization(languageCode: String, content: @Composable () -> Unit) {
    val lang = GwabsLanguage.fromCode(languageCode)
    // Overriding LocalLayoutDirection mirrors Row ordering, start/end padding and other
    // direction-aware layouts for everything in content, regardless of the device locale's own
    // direction.
    val direction = if (lang.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(
        LocalLayoutDirection provides direction,
        LocalGwabsStrings provides stringsFor(lang)
    ) {
        content()
    }
}
