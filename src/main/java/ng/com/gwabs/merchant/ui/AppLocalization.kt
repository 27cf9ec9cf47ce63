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
 * compilation. Each table passes its own language as code, so the strings object records which
 * language produced it.
 */
private fun stringsFor(lang: GwabsLanguage): GwabsStrings = when (lang) {
    GwabsLanguage.EN -> GwabsStrings(
        code = lang,
        navHome = "Home", navSell = "New Sale", navHistory = "Activity", navGrowth = "Services", navMenu = "Menu",
        signIn = "Merchant Sign In", biometricBtn = "Unlock with Fingerprint",
        biometricSub = "Resume saved encrypted session with device biometric",
        headerDashboard = "Merchant Dashboard", resetTileSales = "Accept Payment", resetTileLedger = "Business Accounts",
        headerNotifications = "Notifications Center",
        notificationsEmpty = "No notifications yet. Live payment & settlement alerts appear here automatically.",
        guideBluetooth = "BT Printer Setup Guide", guideEmailReceipt = "Email Receipt",
        guideWhatsapp = "WhatsApp / Share", guideSoftPosPrivacy = "GWABS SoftPOS · Profile",
        guideAuthority = "Merchant & Partner Requirements", guideSupport = "Support & Compliance Desk",
        languageHeading = "App Language & Layout",
        statusTerminalReady = "Terminal Ready", statusRefreshing = "Refreshing…", statusRefresh = "Refresh"
    )
    // Only the text is Arabic here. The switch to right-to-left layout comes from the language's
    // rtl flag in ProvideGwabsLocalization, not from this table.
    GwabsLanguage.AR -> GwabsStrings(
        code = lang,
        navHome = "الرئيسية", navSell = "بيع جديد", navHistory = "السجل", navGrowth = "النمو", navMenu = "القائمة",
        signIn = "تسجيل دخول التاجر", biometricBtn = "فتح بالبصمة",
        biometricSub = "استئناف الجلسة المشفرة ببصمة الجهاز",
        headerDashboard = "لوحة تحكم التاجر", resetTileSales = "بيع جديد", resetTileLedger = "المحفظة والتسويات",
        headerNotifications = "مركز الإشعارات",
        notificationsEmpty = "لا توجد إشعارات بعد. ستظهر تنبيهات الدفع والتسوية الفورية هنا.",
        guideBluetooth = "دليل ربط طابعة البلوتوث", guideEmailReceipt = "إرسال الإيصال بالبريد",
        guideWhatsapp = "مشاركة عبر واتساب", guideSoftPosPrivacy = "ملف GWABS SoftPOS",
        guideAuthority = "متطلبات تسجيل التجار والشركاء", guideSupport = "الدعم والامتثال",
        languageHeading = "لغة التطبيق والاتجاه", statusTerminalReady = "الجهاز جاهز",
        statusRefreshing = "جارٍ التحديث…", statusRefresh = "تحديث"
    )
    GwabsLanguage.FR -> GwabsStrings(
        code = lang,
        navHome = "Accueil", navSell = "Nouvelle Vente", navHistory = "Activité", navGrowth = "Croître", navMenu = "Menu",
        signIn = "Connexion Marchand", biometricBtn = "Déverrouiller par Empreinte",
        biometricSub = "Reprendre la session chiffrée via biométrie",
        headerDashboard = "Tableau de Bord Marchand", resetTileSales = "Nouvelle Vente",
        resetTileLedger = "Portefeuille & Virements",
        headerNotifications = "Centre de Notifications",
        notificationsEmpty = "Aucune notification pour le moment. Les alertes de paiement s'afficheront ici.",
        guideBluetooth = "Guide Imprimante Bluetooth", guideEmailReceipt = "Envoyer Reçu par E-mail",
        guideWhatsapp = "Partager / WhatsApp", guideSoftPosPrivacy = "Profil GWABS SoftPOS",
        guideAuthority = "Conditions d'Intégration Marchand", guideSupport = "Support & Conformité",
        languageHeading = "Langue de l'Application", statusTerminalReady = "Terminal Prêt",
        statusRefreshing = "Actualisation…", statusRefresh = "Actualiser"
    )
    GwabsLanguage.SW -> GwabsStrings(
        code = lang,
        navHome = "Nyumbani", navSell = "Mauzo Mapya", navHistory = "Shughuli", navGrowth = "Kuza", navMenu = "Menyu",
        signIn = "Ingia Kwenye Akaunti", biometricBtn = "Fungua kwa Alama ya Kidole",
        biometricSub = "Endelea na kikao kilichosimbwa kwa bayometriki",
        headerDashboard = "Dashibodi ya Mfanyabiashara", resetTileSales = "Mauzo Mapya",
        resetTileLedger = "Pochi & Malipo ya Benki",
        headerNotifications = "Kituo cha Arifa",
        notificationsEmpty = "Hakuna arifa bado. Arifa za malipo zitaonekana hapa moja kwa moja.",
        guideBluetooth = "Mwongozo wa Printa ya Bluetooth", guideEmailReceipt = "Tuma Risiti kwa Barua Pepe",
        guideWhatsapp = "Shiriki / WhatsApp", guideSoftPosPrivacy = "Wasifu wa GWABS SoftPOS",
        guideAuthority = "Masharti ya Usajili wa Mfanyabiashara", guideSupport = "Dawati la Msaada na Uzingatiaji",
        languageHeading = "Lugha ya Programu", statusTerminalReady = "Mashine Tayari",
        statusRefreshing = "Inasasisha…", statusRefresh = "Sasisha"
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
