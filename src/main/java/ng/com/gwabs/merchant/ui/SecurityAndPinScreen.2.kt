/*
 * Aliases the value of String and Boolean Compose state cells under readable names, so reads are
 * tracked and writes recompose whatever read that cell.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.runtime.MutableState

// Small private helpers that read and write the Compose state cells used by the security and PIN screen:
// the new PIN, its confirmation, the "use current PIN" switch, the current PIN, the current password
// and the local error message.

private var MutableState<String>.newPin: String
    get() = value
    set(newValue) {
        value = newValue
    }

/**
 * The name does not pick the cell: on one String state, newPin and confirmPin read and write the
 * same value.
 */
private var MutableState<String>.confirmPin: String
    get() = value
    set(newValue) {
        value = newValue
    }

/**
 * Only Boolean states have this property, so String states cannot use it.
 */
private var MutableState<Boolean>.useCurrentPin: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<String>.currentPin: String
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<String>.currentPassword: String
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<String>.localError: String
    get() = value
    set(newValue) {
        value = newValue
    }
