/*
 * Sorts the current screen into coarse width classes and POS form factors using its dp size, and
 * provides a container that caps and centres content width. The composable helpers read
 * LocalConfiguration on each recomposition. rememberPosFormFactor passes the width and height to
 * the pure classifier, so the same breakpoints apply in tests and at runtime.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Pure breakpoint classification — unit-testable without Compose.
 */
fun classifyPosFormFactor(widthDp: Int, heightDp: Int): PosFormFactor = when {
    widthDp >= 1000 -> PosFormFactor.DESKTOP_WIDE
    // Branch order matters because width is checked first: a 1200x500 screen is DESKTOP_WIDE,
    // while a 700x500 screen becomes MINI_POS_COMPACT before the tablet branch is reached.
    widthDp >= 600 && heightDp <= 560 -> PosFormFactor.MINI_POS_COMPACT
    widthDp >= 600 -> PosFormFactor.FOLDABLE_OR_TABLET
    heightDp <= 560 -> PosFormFactor.MINI_POS_COMPACT
    else -> PosFormFactor.COMPACT_PHONE
}

@Composable
fun rememberAdaptiveWidthClass(): AdaptiveWidthClass {
    val cfg = LocalConfiguration.current
    val widthDp = cfg.screenWidthDp
    return when {
        widthDp >= 840 -> AdaptiveWidthClass.EXPANDED
        widthDp >= 600 -> AdaptiveWidthClass.MEDIUM
        else -> AdaptiveWidthClass.COMPACT
    }
}

@Composable
fun rememberPosFormFactor(): PosFormFactor {
    val cfg = LocalConfiguration.current
    return classifyPosFormFactor(cfg.screenWidthDp, cfg.screenHeightDp)
}

/**
 * Caps content width at [maxWidth], centred horizontally within the available width.
 */
@Composable
fun AdaptiveContentContainer(
    modifier: Modifier = Modifier,
    maxWidth: Dp = 920.dp,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The inner box grows only up to maxWidth, and the outer TopCenter alignment centres it: a
        // 1200dp screen gives 920dp of content with 140dp on each side.
        Box(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}
