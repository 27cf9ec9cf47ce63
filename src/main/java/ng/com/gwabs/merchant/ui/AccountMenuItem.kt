/*
 * Holds one account menu row: its title, icon and tint, and either a destination to open or a
 * click action, plus a danger flag.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class AccountMenuItem(
    val title: String,
    val icon: ImageVector,
    val iconTint: Color,
    val destination: MerchantDestination? = null,
    val onClick: (() -> Unit)? = null,
    val danger: Boolean = false,
)
