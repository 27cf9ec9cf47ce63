/*
 * Builds the point-of-sale Material 3 theme from a tenant's primary and accent hex colors on top
 * of a fixed navy, slate and emerald palette. MerchantTheme parses both colors, falling back to
 * palette colors when a string is malformed. It then pushes each color through ensureContrastOn
 * against the surfaces it will sit on, and derives on-colors with bestOnColor. The WCAG contrast
 * helpers underneath make every tenant color meet a 4.5:1 ratio before it reaches the scheme.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

import ng.com.gwabs.merchant.R
import ng.com.gwabs.merchant.data.TenantBranding

// GWABS brand palette – immutable, product-consistent (do not tenant-override)
val GwabsNavy950 = Color(0xFF081733)
val GwabsNavy900 = Color(0xFF0D244B)
val GwabsNavy800 = Color(0xFF14336B)
/**
 * GwabsCobalt is also the fallback tenant primary when the primary hex cannot be parsed.
 */
val GwabsCobalt = Color(0xFF2B59DA)
val GwabsCobaltBright = Color(0xFF3B7BFF)
val GwabsCobaltDark = Color(0xFF1E44B5)
/**
 * Fallback tenant accent when the accent hex cannot be parsed.
 */
val GwabsEmerald = Color(0xFF10B981)

// Transaction-direction colours shared by the account and history screens
val OneClickCreditGreen = Color(0xFF059669)
val OneClickDebitRed = Color(0xFFDC2626)
val OneClickPendingAmber = Color(0xFFD97706)
val OneClickNavy = GwabsNavy900
val OneClickTealStrip = Color(0xFF14B8A6)

// Dark mode: obsidian surfaces, tenant primary as interactive accent
val PosObsidianBg = GwabsNavy950
/**
 * Dark surfaces alias the navy palette, so editing a navy value also changes the dark scheme and
 * the contrast targets computed against it.
 */
val PosObsidianSurface = GwabsNavy900
val PosObsidianSurfaceVar = GwabsNavy800

// Light mode: slate surfaces, tenant accent retains hue
val PosSlateLightBg = Color(0xFFF4F5F7)
val PosSlateLightSurface = Color(0xFFFFFFFF)
/**
 * Serves as surfaceVariant, primaryContainer and secondaryContainer in the light scheme, and as
 * the first contrast target for primary and accent.
 */
val PosSlateLightSurfaceVar = Color(0xFFEFF3FA)

/**
 * Only bestOnColor uses this, as its dark candidate for text on primary and accent.
 */
private val DarkInk = Color(0xFF03150E)

/**
 * Only four text styles are overridden; every other style keeps the Material 3 Typography
 * defaults.
 */
private val PosTypography = Typography(
    displaySmall = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.8).sp, lineHeight = 46.sp),
    headlineMedium = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
    labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp, lineHeight = 16.sp),
)

/** Branded GWABS logo tile. */
@Composable
fun GwabsBrandLogoBadge(
    size: Dp = 36.dp,
    cornerRadius: Dp = 10.dp,
    modifier: Modifier = Modifier,
) {
    // Clipping the Box, not the Image, rounds the corners of the cropped picture to cornerRadius.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(cornerRadius)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Crop scales the drawable to cover the whole square, trimming edges of a non-square
        // image.
        Image(
            painter = painterResource(id = R.drawable.gwabs_brand_logo),
            contentDescription = "GWABS SoftPOS logo",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Wraps content in a MaterialTheme whose colors are rebuilt only when a tenant hex string or
 * darkTheme changes.
 */
@Composable
fun MerchantTheme(
    branding: TenantBranding,
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The remember keys are only the two hex strings and darkTheme, so changes to other
    // TenantBranding fields do not rebuild the scheme.
    val scheme = remember(branding.primaryColorHex, branding.accentColorHex, darkTheme) {
        val tenantPrimary = parseHexColor(branding.primaryColorHex, GwabsCobalt)
        val tenantAccent = parseHexColor(branding.accentColorHex, GwabsEmerald)
        if (darkTheme) {
            // Primary must stay readable on both the surface variant and the surface
            val primary = ensureContrastOn(ensureContrastOn(tenantPrimary, PosObsidianSurfaceVar), PosObsidianSurface)
            // Accent is checked only against the surface variant, unlike primary, which is also
            // checked against the surface.
            val accent = ensureContrastOn(tenantAccent, PosObsidianSurfaceVar)
            // The container is the surface moved 24% toward the adjusted primary, so it stays dark
            // while taking on the tenant hue.
            val primaryContainer = lerp(PosObsidianSurface, primary, 0.24f)
            // The fixed on-container text color is nudged only if it falls below 4.5:1 on this
            // blended container.
            val onPrimaryContainer = ensureContrastOn(Color(0xFFEFF6FF), primaryContainer)
            // Tertiary reuses the accent, so secondary and tertiary share one tenant color.
            darkColorScheme(
                primary = primary,
                onPrimary = bestOnColor(primary),
                primaryContainer = primaryContainer,
                onPrimaryContainer = onPrimaryContainer,
                secondary = accent,
                onSecondary = bestOnColor(accent),
                secondaryContainer = PosObsidianSurfaceVar,
                onSecondaryContainer = Color(0xFFF8FAFC),
                tertiary = accent,
                tertiaryContainer = lerp(PosObsidianSurface, accent, 0.22f),
                onTertiaryContainer = Color(0xFFECFDF5),
                background = PosObsidianBg,
                onBackground = Color(0xFFF8FAFC),
                surface = PosObsidianSurface,
                onSurface = Color(0xFFF8FAFC),
                surfaceVariant = PosObsidianSurfaceVar,
                onSurfaceVariant = Color(0xFFCBD5E1),
                error = Color(0xFFF87171),
                onError = Color(0xFF2C0606),
                errorContainer = Color(0xFF3B1215),
                onErrorContainer = Color(0xFFFECACA),
                outline = Color(0xFF1E3A6E),
            )
        } else {
            // Primary must stay readable on both the surface variant and the surface
            val primary = ensureContrastOn(ensureContrastOn(tenantPrimary, PosSlateLightSurfaceVar), PosSlateLightSurface)
            val accent = ensureContrastOn(tenantAccent, PosSlateLightSurfaceVar)
            // Light mode uses the plain surface variant as the container instead of a blend.
            val primaryContainer = PosSlateLightSurfaceVar
            // Returns primary unchanged whenever it already reaches 4.5:1 on the container.
            // Otherwise it is blended further toward the dark target.
            val onPrimaryContainer = ensureContrastOn(primary, primaryContainer)
            lightColorScheme(
                primary = primary,
                onPrimary = bestOnColor(primary),
                primaryContainer = primaryContainer,
                onPrimaryContainer = onPrimaryContainer,
                secondary = accent,
                onSecondary = bestOnColor(accent),
                secondaryContainer = PosSlateLightSurfaceVar,
                onSecondaryContainer = Color(0xFF0F172A),
                tertiary = accent,
                tertiaryContainer = Color(0xFFECFDF5),
                onTertiaryContainer = Color(0xFF065F46),
                background = PosSlateLightBg,
                onBackground = Color(0xFF0F172A),
                surface = PosSlateLightSurface,
                onSurface = Color(0xFF0F172A),
                surfaceVariant = PosSlateLightSurfaceVar,
                onSurfaceVariant = Color(0xFF475569),
                error = Color(0xFFDC2626),
                onError = Color.White,
                errorContainer = Color(0xFFFEF2F2),
                onErrorContainer = Color(0xFF991B1B),
                outline = Color(0xFFE3E6EB),
            )
        }
    }

    // Only colorScheme and typography are set, so shapes keep the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = scheme,
        typography = PosTypography,
        content = content,
    )
}

/**
 * The result does not depend on argument order. Identical colors give 1.0, and white against black
 * gives (1 + 0.05) / (0 + 0.05) = 21.
 */
fun wcagContrastRatio(c1: Color, c2: Color): Float {
    val l1 = c1.luminance()
    val l2 = c2.luminance()
    val lighter = max(l1, l2)
    val darker = min(l1, l2)
    return (lighter + 0.05f) / (darker + 0.05f)
}

/**
 * Ties go to DarkInk, because the comparison uses >=.
 */
fun bestOnColor(background: Color): Color {
    val dark = DarkInk
    val light = Color.White
    val darkRatio = wcagContrastRatio(background, dark)
    val lightRatio = wcagContrastRatio(background, light)
    return if (darkRatio >= lightRatio) dark else light
}

/** Blends [foreground] towards white or dark ink in 5% steps until it reaches [minRatio] against [background]. */
fun ensureContrastOn(foreground: Color, background: Color, minRatio: Float = 4.5f): Color {
    // A color that already passes is kept exactly, so compliant tenant colors are never altered.
    if (wcagContrastRatio(foreground, background) >= minRatio) return foreground
    // Backgrounds with luminance below 0.5 push the foreground toward white. Lighter backgrounds
    // push it toward the fixed dark color.
    val target = if (background.luminance() < 0.5f) Color.White else Color(0xFF0F172A)
    for (step in 1..20) {
        val adjusted = lerp(foreground, target, step / 20f)
        // The first step that passes wins. For example, if step 3 is the first to reach minRatio,
        // the color is 15% of the way to the target.
        if (wcagContrastRatio(adjusted, background) >= minRatio) return adjusted
    }
    // Step 20 already blends fully to the target, so reaching this line returns that same color
    // even if it still misses minRatio.
    return target
}

fun parseHexColor(hex: String, fallback: Color): Color {
    val s = hex.trim()
    // Only the "#RRGGBB" form is accepted after trimming. "#1A2B3C" passes, while "1A2B3C", "#FFF"
    // and eight-digit forms return the fallback.
    if (s.length != 7 || s[0] != '#') return fallback
    // Any character that is not a hex digit makes the parse return null, which yields the
    // fallback.
    val rgb = s.substring(1).toLongOrNull(16) ?: return fallback
    // The six digits carry no alpha, so OR-ing in 0xFF000000 makes every parsed color fully
    // opaque.
    return Color(0xFF000000 or rgb)
}
