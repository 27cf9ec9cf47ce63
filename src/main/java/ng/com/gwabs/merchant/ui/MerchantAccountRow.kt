/*
 * Shows a bank name and account number in one row, with a tappable copy button on the right.
 * Invoking the object as a composable lays out the text column and the button. Tapping the button
 * copies the account number to the clipboard and sets the caller's copiedAcctMsg state to true.
 * CopiedAccountMessage reads that same state object inside the button.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class MerchantAccountRow(
    private val clipboard: ClipboardManager,
    private val primaryAcctNo: String,
    private val primaryBankName: String,
    private val copiedAcctMsg: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes all width the button leaves free, so a long bank name or number
            // never pushes the button off the row.
            Column(Modifier.weight(1f)) {
                Text(primaryBankName, color = Color(0xFFBFDBFE), style = MaterialTheme.typography.labelSmall)
                Text(primaryAcctNo, color = Color.White, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleSmall)
            }
            // Keyed on clipboard and account number, so the copied text always matches the number
            // currently shown.
            val copyAcct = remember(clipboard, primaryAcctNo) {
                {
                    clipboard.setText(AnnotatedString(primaryAcctNo))
                    // This row only ever sets the flag to true; resetting it is left to whoever
                    // owns the state.
                    copiedAcctMsg.value = true
                }
            }
            // The Surface itself is the click target, so the whole rounded button area triggers
            // the copy.
            Surface(onClick = copyAcct, shape = RoundedCornerShape(8.dp), color = Color.White.copy(alpha = 0.16f)) {
                CopiedAccountMessage(copiedAcctMsg)
            }
        }
    }
}

/** Button label: "Copied" once the caller's flag is set, "Copy" otherwise. */
@Composable
private fun CopiedAccountMessage(copied: MutableState<Boolean>) {
    Text(
        if (copied.value) "Copied" else "Copy",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
    )
}
