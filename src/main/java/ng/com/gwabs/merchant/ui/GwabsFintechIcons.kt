/*
 * Maps each DrawerIconKind to a rounded Material icon and to an accent colour for drawer
 * rendering. Both functions are extension functions on the enum, so callers go from a
 * DrawerNavEntry's icon field straight to its visuals. The icon mapping has no fallback branch, so
 * every constant must be mapped explicitly. The colour mapping falls back to the colour the caller
 * passes in, so only a few kinds get a distinct tint.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Assessment
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Contactless
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MonitorHeart
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.PointOfSale
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.RequestQuote
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * This is an exhaustive when expression with no else branch. Adding a DrawerIconKind constant will
 * not compile until it is given an icon here.
 */
internal fun DrawerIconKind.toImageVector(): ImageVector =
    when (this) {
        DrawerIconKind.HOME -> Icons.Rounded.Home
        DrawerIconKind.CARD -> Icons.Rounded.Contactless
        DrawerIconKind.BANK -> Icons.Rounded.AccountBalance
        DrawerIconKind.CASHOUT -> Icons.Rounded.Payments
        DrawerIconKind.BALANCE -> Icons.Rounded.AccountBalanceWallet
        // WALLET and BALANCE share the same wallet icon, so the two entries look alike in the
        // drawer and differ only by label.
        DrawerIconKind.WALLET -> Icons.Rounded.AccountBalanceWallet
        DrawerIconKind.TRANSFER -> Icons.Rounded.SwapHoriz
        // The AutoMirrored variant flips horizontally in right-to-left layouts, unlike the plain
        // Rounded icons used elsewhere.
        DrawerIconKind.HISTORY -> Icons.AutoMirrored.Rounded.ReceiptLong
        DrawerIconKind.REPORT -> Icons.Rounded.Assessment
        DrawerIconKind.SERVICES -> Icons.Rounded.GridView
        DrawerIconKind.STORE -> Icons.Rounded.Storefront
        DrawerIconKind.LINK -> Icons.Rounded.Link
        DrawerIconKind.INVOICE -> Icons.Rounded.RequestQuote
        DrawerIconKind.CATALOGUE -> Icons.Rounded.PointOfSale
        DrawerIconKind.STUDIO -> Icons.Rounded.AutoAwesome
        DrawerIconKind.ACADEMY -> Icons.Rounded.School
        DrawerIconKind.TEAM -> Icons.Rounded.Groups
        DrawerIconKind.TERMINAL -> Icons.Rounded.Devices
        DrawerIconKind.RECEIPT -> Icons.Rounded.Print
        DrawerIconKind.SECURITY -> Icons.Rounded.Lock
        DrawerIconKind.PROFILE -> Icons.Rounded.VerifiedUser
        DrawerIconKind.SUPPORT -> Icons.Rounded.SupportAgent
        DrawerIconKind.PREFS -> Icons.Rounded.Tune
        DrawerIconKind.DIAGNOSTICS -> Icons.Rounded.MonitorHeart
    }

/**
 * Every kind except the three listed below returns the caller's primary colour unchanged. For
 * example, HOME passed primary gets primary back.
 */
internal fun DrawerIconKind.accentColor(primary: Color): Color =
    when (this) {
        // BANK, CASHOUT and STORE always take GwabsEmerald and ignore the primary argument.
        DrawerIconKind.BANK, DrawerIconKind.CASHOUT, DrawerIconKind.STORE -> GwabsEmerald
        else -> primary
    }
