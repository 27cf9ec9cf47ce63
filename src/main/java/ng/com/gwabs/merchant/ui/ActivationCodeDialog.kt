/*
 * Collects an activation code of up to 40 characters from an on-screen keypad inside a
 * MerchantBottomSheet and passes it to onSubmit as a CharArray. The characters live in a
 * remembered fixed-size array, and a separate int state counts how many slots are filled. Key taps
 * append characters, while Backspace and Clear shrink the count and zero the vacated slots.
 * Cancelling, dismissing, submitting and leaving composition all zero the buffer, and submission
 * needs at least 8 characters.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ActivationCodeDialog(
    onDismiss: () -> Unit,
    onSubmit: (CharArray) -> Unit
) {
    val code = remember { CharArray(40) }
    // The count is kept as state so that the label and the enabled flags recompose, since writes
    // into the plain array are not observed by Compose.
    val length = remember { mutableIntStateOf(0) }
    // Wipe the entered code when the dialog leaves composition.
    DisposableEffect(code) { onDispose { code.fill('\u0000') } }

    // Zeroes every slot and resets the count; Cancel, Clear, dismissal and Next all share it.
    fun clearCode() {
        code.fill('\u0000')
        length.intValue = 0
    }

    fun cancel() {
        clearCode()
        onDismiss()
    }

    MerchantBottomSheet(
        title = "Activate SoftPOS Terminal",
        subtitle = "Enter your one-time activation code",
        onDismiss = { cancel() }
    ) {
        Text(
            text = "${length.intValue} characters entered",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Each string in keyRows becomes one row, and iterating a String yields Chars, so each key
        // is a single character.
        keyRows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { key ->
                    TextButton(
                        onClick = {
                            if (length.intValue < code.size) {
                                // Writes at the current count and then increments it; for example,
                                // with 3 entered, the key lands at index 3 and length becomes 4,
                                // and at 40 the keys disable.
                                code[length.intValue] = key
                                length.intValue += 1
                            }
                        },
                        enabled = length.intValue < code.size,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(key.toString())
                    }
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = {
                    if (length.intValue > 0) {
                        // Decrements first so that the last filled slot is the one zeroed; for
                        // example, length 5 clears index 4.
                        length.intValue -= 1
                        code[length.intValue] = '\u0000'
                    }
                },
                enabled = length.intValue > 0,
                modifier = Modifier.weight(1f)
            ) {
                Text("Backspace")
            }
            OutlinedButton(
                onClick = { clearCode() },
                enabled = length.intValue > 0,
                modifier = Modifier.weight(1f)
            ) {
                Text("Clear")
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { cancel() }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                Text("Cancel")
            }
            // Enabled only from 8 characters up, so 7 leaves it disabled.
            Button(
                onClick = {
                    // Hand over a copy, clear the buffer, and wipe the copy once the callback returns.
                    val submitted = code.copyOf(length.intValue)
                    clearCode()
                    try {
                        // The copy holds exactly length characters with no padding, and it is
                        // wiped in finally, so onSubmit must copy it if it needs the code after
                        // returning.
                        onSubmit(submitted)
                    } finally {
                        submitted.fill('\u0000')
                    }
                },
                enabled = length.intValue >= 8,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("Next")
            }
        }
    }
}

/**
 * The last row has two keys, and each weight-1 key takes half the width.
 */
private val keyRows = listOf(
    "12345",
    "67890",
    "ABCDE",
    "FGHIJ",
    "KLMNO",
    "PQRST",
    "UVWXY",
    "Z-"
)
