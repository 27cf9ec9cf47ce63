/*
 * Names the icon kind for each drawer entry. toImageVector and accentColor map every constant to
 * its visuals, so each new constant needs an entry there.
 */
package ng.com.gwabs.merchant.ui

internal enum class DrawerIconKind {
    HOME,
    CARD,
    HISTORY,
    REPORT,
    WALLET,
    TRANSFER,
    BANK,
    CASHOUT,
    BALANCE,
    SERVICES,
    STORE,
    LINK,
    INVOICE,
    CATALOGUE,
    STUDIO,
    ACADEMY,
    TEAM,
    TERMINAL,
    RECEIPT,
    SECURITY,
    PROFILE,
    SUPPORT,
    PREFS,
    DIAGNOSTICS,
}
