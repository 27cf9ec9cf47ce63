/*
 * Shared Material 3 building blocks for the merchant screens: the fintech card, status pill,
 * key/value row, segmented tab bar, icon grid tile, profile avatar, the bottom sheets (plain,
 * confirm and open-dispute), the PIN pad and the Naira amount field, the navigation icon and the
 * drawer's label helpers. Also holds the theme-aware colour helpers and the Naira formatters the
 * screens share. Colours come from MaterialTheme's scheme (built by MerchantTheme) or from the
 * fixed palette in MerchantTheme.kt.
 */
package ng.com.gwabs.merchant.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import ng.com.gwabs.merchant.data.LedgerRail
import ng.com.gwabs.merchant.data.ReceiptFormatter

// ---------------------------------------------------------------------------------------------
// Colours
// ---------------------------------------------------------------------------------------------

/** Filled call-to-action buttons use the tenant primary from the active scheme. */
@Composable
fun gwabsPrimaryCtaColor(): Color = MaterialTheme.colorScheme.primary

/** Text and icons on a [gwabsPrimaryCtaColor] background. */
@Composable
fun gwabsPrimaryCtaContentColor(): Color = MaterialTheme.colorScheme.onPrimary

/** Money amounts are drawn in the tenant accent, already contrast-checked by MerchantTheme. */
@Composable
fun gwabsAmountAccentColor(): Color = MaterialTheme.colorScheme.secondary

/** True when the active scheme is a dark one (MerchantTheme may be dark without the system). */
@Composable
private fun schemeIsDark(): Boolean = MaterialTheme.colorScheme.surface.luminance() < 0.5f

/** Background of error / debit banners and badges. */
@Composable
fun gwabsDebitBadgeBg(): Color = MaterialTheme.colorScheme.errorContainer

/** Background of success / credit banners and badges. */
@Composable
fun gwabsCreditBadgeBg(): Color =
    if (schemeIsDark()) OneClickCreditGreen.copy(alpha = 0.22f) else Color(0xFFECFDF5)

/** Background of pending / warning badges. */
@Composable
fun gwabsPendingBadgeBg(): Color =
    if (schemeIsDark()) OneClickPendingAmber.copy(alpha = 0.22f) else Color(0xFFFFFBEB)

/** Text on a [gwabsPendingBadgeBg] background. */
@Composable
fun gwabsPendingBadgeText(): Color =
    if (schemeIsDark()) Color(0xFFFCD34D) else Color(0xFF92400E)

// ---------------------------------------------------------------------------------------------
// Naira formatting (amounts are in minor units, kobo)
// ---------------------------------------------------------------------------------------------

/** Plain-text amount, e.g. 123456 -> "NGN 1,234.56" (same form as printed receipts). */
fun formatKobo(amountMinor: Long): String = ReceiptFormatter.formatMinorUnits(amountMinor)

/** On-screen amount with the Naira sign, e.g. 123456 -> "₦1,234.56", -500 -> "-₦5.00". */
fun formatNairaUi(amountMinor: Long): String {
    val formatter = DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US))
    val major = BigDecimal.valueOf(amountMinor, 2)
    val sign = if (amountMinor < 0) "-" else ""
    return "$sign\u20a6${formatter.format(major.abs())}"
}

/**
 * Amount with a direction sign: credits get "+", debits "-", and a null direction shows the
 * amount alone. The sign of [amountMinor] itself is ignored.
 */
fun formatNairaSigned(amountMinor: Long, isCredit: Boolean?): String {
    val body = formatNairaUi(kotlin.math.abs(amountMinor))
    return when (isCredit) {
        true -> "+$body"
        false -> "-$body"
        null -> body
    }
}

/**
 * Raw decimal text for an editable Naira field (no grouping, no sign symbol; the field's
 * [NairaThousandsVisualTransformation] adds the commas), e.g. 150000 -> "1500", 150050 -> "1500.5".
 */
fun formatMinorToEditableNaira(amountMinor: Long): String =
    BigDecimal.valueOf(amountMinor, 2).stripTrailingZeros().toPlainString()

// ---------------------------------------------------------------------------------------------
// Cards, pills and rows
// ---------------------------------------------------------------------------------------------

/** Rounded surface card with a thin outline; content is stacked with 10dp spacing. */
@Composable
fun GwabsFintechCard(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = containerColor,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(
            modifier = Modifier.padding(contentPadding),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/** Small rounded status label: green when [positive], amber otherwise. */
@Composable
fun StatusPill(
    text: String,
    positive: Boolean,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = if (positive) gwabsCreditBadgeBg() else gwabsPendingBadgeBg(),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            color = if (positive) OneClickCreditGreen else gwabsPendingBadgeText(),
            maxLines = 1,
        )
    }
}

/**
 * Label on the left, value on the right. [monospace] is for identifiers (RRN, TID, account
 * numbers); an unspecified [valueColor] uses onSurface.
 */
@Composable
fun GwabsKeyValueRow(
    label: String,
    value: String,
    monospace: Boolean = false,
    valueColor: Color = Color.Unspecified,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(0.42f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.58f),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            fontFamily = if (monospace) FontFamily.Monospace else null,
            color = if (valueColor == Color.Unspecified) MaterialTheme.colorScheme.onSurface else valueColor,
            textAlign = TextAlign.End,
        )
    }
}

/** Pill-shaped segmented tabs of equal width; the selected one is filled with the CTA colour. */
@Composable
fun GwabsSegmentedTabBar(
    tabs: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(Modifier.padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            tabs.forEachIndexed { index, title ->
                val selected = index == selectedIndex
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) gwabsPrimaryCtaColor() else Color.Transparent)
                        .clickable { onSelect(index) }
                        .padding(vertical = 10.dp, horizontal = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.labelMedium,
                        color = if (selected) gwabsPrimaryCtaContentColor() else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** Square-ish tile with a tinted icon badge over a title, used for the service grids. */
@Composable
internal fun GwabsIconGridTile(
    title: String,
    icon: DrawerIconKind,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accentColor: Color = MaterialTheme.colorScheme.primary,
) {
    Surface(
        modifier = modifier
            .heightIn(min = 96.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(accentColor.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                DrawerVectorIcon(kind = icon, active = true, modifier = Modifier.size(22.dp), tintOverride = accentColor)
            }
            Text(
                text = title,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Round avatar: the decoded Base64 image when [base64] holds a readable picture, otherwise
 * [initial] on the primary container.
 */
@Composable
fun ProfileAvatarCircle(
    base64: String?,
    initial: Char,
    size: Dp = 48.dp,
) {
    val bitmap: ImageBitmap? = remember(base64) { decodeAvatar(base64) }
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = "Profile photo",
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                text = initial.toString(),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold,
                fontSize = (size.value * 0.42f).sp,
            )
        }
    }
}

/** Accepts plain Base64 or a data URL; anything undecodable gives null (the initial is shown). */
private fun decodeAvatar(base64: String?): ImageBitmap? {
    if (base64.isNullOrBlank()) return null
    val payload = base64.substringAfter("base64,", base64).trim()
    return try {
        val bytes = Base64.decode(payload, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    } catch (_: IllegalArgumentException) {
        null
    }
}

// ---------------------------------------------------------------------------------------------
// Sheets
// ---------------------------------------------------------------------------------------------

/**
 * Modal bottom sheet with a title, optional subtitle and a column of content. While
 * [dismissible] is false the sheet cannot be swiped closed; [onDismiss] still receives scrim and
 * back requests, so the caller decides whether to close.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MerchantBottomSheet(
    title: String,
    subtitle: String?,
    onDismiss: () -> Unit,
    dismissible: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { dismissible || it != androidx.compose.material3.SheetValue.Hidden },
    )
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            content()
        }
    }
}

/** Confirmation sheet with Cancel and a confirm button; [danger] paints the confirm in red. */
@Composable
fun MerchantConfirmSheet(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    danger: Boolean = false,
) {
    MerchantBottomSheet(title = title, subtitle = null, onDismiss = onDismiss) {
        Text(message, style = MaterialTheme.typography.bodyMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(12.dp),
            ) { Text("Cancel") }
            Button(
                onClick = onConfirm,
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (danger) OneClickDebitRed else gwabsPrimaryCtaColor(),
                    contentColor = if (danger) Color.White else gwabsPrimaryCtaContentColor(),
                ),
            ) { Text(confirmLabel, fontWeight = FontWeight.Bold) }
        }
    }
}

/** Reason codes offered when opening a wallet dispute (sent as the dispute's reasonCode). */
private val disputeReasons = listOf(
    "NOT_SETTLED" to "Payment not settled",
    "DUPLICATE" to "Duplicate charge",
    "WRONG_AMOUNT" to "Wrong amount",
    "UNAUTHORIZED" to "Not authorised by customer",
    "OTHER" to "Other",
)

/**
 * Form for opening a dispute on one transaction. The reference and RRN come pre-filled and stay
 * editable; the amount is entered in Naira and submitted in minor units together with the rail
 * (a [LedgerRail] name), the reason code and the description.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun OpenDisputeSheet(
    reference: String,
    rrn: String,
    amountMinor: Long,
    walletBusy: Boolean,
    onSubmit: (reference: String, rrn: String, amountMinor: Long, rail: String, reasonCode: String, description: String) -> Unit,
    onDismiss: () -> Unit,
) {
    var ref by rememberSaveable(reference) { mutableStateOf(reference) }
    var rrnText by rememberSaveable(rrn) { mutableStateOf(rrn) }
    var amountNaira by rememberSaveable(amountMinor) {
        mutableStateOf(if (amountMinor > 0L) formatMinorToEditableNaira(amountMinor) else "")
    }
    var rail by rememberSaveable { mutableStateOf(LedgerRail.CARD.name) }
    var reason by rememberSaveable { mutableStateOf(disputeReasons.first().first) }
    var description by rememberSaveable { mutableStateOf("") }
    val parsedMinor = nairaTextToMinor(amountNaira)
    val canSubmit = !walletBusy && ref.isNotBlank() && parsedMinor != null && parsedMinor > 0L &&
        description.isNotBlank()

    MerchantBottomSheet(
        title = "Open Dispute",
        subtitle = "The dispute is logged against this transaction for review.",
        onDismiss = onDismiss,
    ) {
        OutlinedTextField(
            value = ref,
            onValueChange = { ref = it.trim() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Transaction reference") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        OutlinedTextField(
            value = rrnText,
            onValueChange = { rrnText = it.filter(Char::isLetterOrDigit) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("RRN (optional)") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        GwabsNairaAmountField(amountNaira, { amountNaira = it }, "Disputed amount (\u20a6)", enabled = !walletBusy)
        Text("Payment rail", style = MaterialTheme.typography.labelMedium)
        androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LedgerRail.entries.forEach { r ->
                FilterChip(selected = rail == r.name, onClick = { rail = r.name }, label = { Text(r.name) })
            }
        }
        Text("Reason", style = MaterialTheme.typography.labelMedium)
        androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            disputeReasons.forEach { (code, label) ->
                FilterChip(selected = reason == code, onClick = { reason = code }, label = { Text(label) })
            }
        }
        OutlinedTextField(
            value = description,
            onValueChange = { description = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Describe the issue") },
            minLines = 2,
            shape = RoundedCornerShape(12.dp),
        )
        Button(
            onClick = { parsedMinor?.let { onSubmit(ref, rrnText, it, rail, reason, description.trim()) } },
            enabled = canSubmit,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = gwabsPrimaryCtaColor(),
                contentColor = gwabsPrimaryCtaContentColor(),
            ),
        ) { Text(if (walletBusy) "Submitting…" else "Submit Dispute", fontWeight = FontWeight.Bold) }
    }
}

/** "1,500.50" / "1500.5" -> 150050; null for blank or malformed text or more than two decimals. */
internal fun nairaTextToMinor(text: String): Long? {
    val clean = text.replace(",", "").trim()
    if (clean.isEmpty()) return null
    return try {
        BigDecimal(clean).movePointRight(2).longValueExact()
    } catch (_: ArithmeticException) {
        null
    } catch (_: NumberFormatException) {
        null
    }
}

// ---------------------------------------------------------------------------------------------
// Inputs
// ---------------------------------------------------------------------------------------------

/**
 * Naira amount text field: keeps the raw decimal text (digits and one '.', at most two decimals)
 * and shows it grouped through [NairaThousandsVisualTransformation].
 */
@Composable
fun GwabsNairaAmountField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { input ->
            val raw = input.filter { it.isDigit() || it == '.' }
            val dot = raw.indexOf('.')
            val ok = dot < 0 || (raw.indexOf('.', dot + 1) < 0 && raw.length - dot - 1 <= 2)
            if (ok) onValueChange(raw)
        },
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        prefix = { Text("\u20a6") },
        singleLine = true,
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        visualTransformation = NairaThousandsVisualTransformation(),
        shape = RoundedCornerShape(12.dp),
    )
}

private val pinPadRows = listOf("123", "456", "789")

/**
 * On-screen PIN pad for 4 to 6 digits. The digits live in a fixed CharArray that is wiped on
 * submit, clear and disposal; [onSubmit] gets a copy, which the caller owns (and should wipe).
 */
@Composable
fun PinEntryPad(
    title: String,
    submitLabel: String,
    enabled: Boolean,
    errorMessage: String?,
    onSubmit: (CharArray) -> Unit,
) {
    val digits = remember { CharArray(6) }
    val length = remember { mutableIntStateOf(0) }
    DisposableEffect(digits) { onDispose { digits.fill('\u0000') } }

    fun press(c: Char) {
        if (length.intValue < digits.size) {
            digits[length.intValue] = c
            length.intValue++
        }
    }

    fun backspace() {
        if (length.intValue > 0) {
            length.intValue--
            digits[length.intValue] = '\u0000'
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            repeat(digits.size) { i ->
                Box(
                    Modifier
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(
                            if (i < length.intValue) gwabsPrimaryCtaColor() else MaterialTheme.colorScheme.outline,
                        ),
                )
            }
        }
        if (!errorMessage.isNullOrBlank()) {
            Text(errorMessage, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        val keyRows = pinPadRows.map { row -> row.map { it.toString() } } + listOf(listOf("C", "0", "\u232b"))
        keyRows.forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { key ->
                    TextButton(
                        onClick = {
                            when (key) {
                                "C" -> { digits.fill('\u0000'); length.intValue = 0 }
                                "\u232b" -> backspace()
                                else -> press(key[0])
                            }
                        },
                        enabled = enabled,
                        modifier = Modifier.weight(1f).height(52.dp),
                        shape = RoundedCornerShape(12.dp),
                    ) { Text(key, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
        Button(
            onClick = {
                val pin = digits.copyOf(length.intValue)
                digits.fill('\u0000')
                length.intValue = 0
                onSubmit(pin)
            },
            enabled = enabled && length.intValue >= 4,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = gwabsPrimaryCtaColor(),
                contentColor = gwabsPrimaryCtaContentColor(),
            ),
        ) { Text(submitLabel, fontWeight = FontWeight.Bold) }
    }
}

// ---------------------------------------------------------------------------------------------
// Navigation icons and drawer labels
// ---------------------------------------------------------------------------------------------

/**
 * Bottom-bar icon by the nav bar's kind number (0 pay, 1 history, 2 business, 4 home, 5 account):
 * CTA colour when selected, onSurfaceVariant otherwise.
 */
@Composable
fun NavVectorIcon(kind: Int, selected: Boolean) {
    val icon = when (kind) {
        0 -> DrawerIconKind.CARD
        1 -> DrawerIconKind.HISTORY
        2 -> DrawerIconKind.SERVICES
        5 -> DrawerIconKind.PROFILE
        else -> DrawerIconKind.HOME
    }
    DrawerVectorIcon(
        kind = icon,
        active = selected,
        modifier = Modifier.size(24.dp),
        tintOverride = if (selected) gwabsPrimaryCtaColor() else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Drawer header pill text: "TID …" when ready, a setup hint otherwise. */
@Composable
internal fun terminalStatusLabel(terminalReady: Boolean, terminalId: String?) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(if (terminalReady) GwabsEmerald else OneClickPendingAmber),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = if (terminalReady) "TID ${terminalId ?: "Ready"}" else "Terminal setup needed",
            style = MaterialTheme.typography.labelSmall,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

@Composable
internal fun operatorRestrictedLabel() {
    Text(
        text = "Operator access",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        style = MaterialTheme.typography.labelSmall,
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun pinSetupLabel() {
    Text(
        text = "Set transaction PIN",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        style = MaterialTheme.typography.labelSmall,
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun sectionNavLabel(label: String, selected: Boolean) {
    Text(
        text = label,
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
internal fun sectionNavIcon(icon: DrawerIconKind, selected: Boolean) {
    DrawerVectorIcon(kind = icon, active = selected)
}

/** Services entries sit one level down, so they use the smaller body style and icon. */
@Composable
internal fun vasServiceItemLabel(label: String, selected: Boolean) {
    Text(
        text = label,
        style = MaterialTheme.typography.bodySmall,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
internal fun vasServiceItemIcon(icon: DrawerIconKind, selected: Boolean) {
    DrawerVectorIcon(kind = icon, active = selected, modifier = Modifier.size(18.dp))
}

private val themeModes = listOf("LIGHT" to "Light", "DARK" to "Dark", "SYSTEM" to "System")

/** Three-way Light / Dark / System selector; the mode string goes straight back to the caller. */
@Composable
internal fun themeModeSelector(currentMode: String, onSelect: (String) -> Unit) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "APPEARANCE",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
        )
        GwabsSegmentedTabBar(
            tabs = themeModes.map { it.second },
            selectedIndex = themeModes.indexOfFirst { it.first.equals(currentMode, ignoreCase = true) },
            onSelect = { onSelect(themeModes[it].first) },
        )
    }
}

@Composable
internal fun lockButtonLabel() {
    Text("Lock", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun signOutButtonLabel() {
    Text("Sign out", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
}
