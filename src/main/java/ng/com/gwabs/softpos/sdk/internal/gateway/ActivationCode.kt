/*
 * Checks a user-entered activation code and hands a trimmed copy to an executor, zeroing every
 * buffer that held it. executeActivationCode trims the input, validates it with
 * isValidActivationCode and wipes the caller's array. It then either reports a refusal or submits
 * the action, which owns the copy until the action's finally clears it.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

import ng.com.gwabs.softpos.sdk.ActivationError

/**
 * Entry validation shared by both facades: 8…40 characters from
 * `[A-Za-z0-9 -]` in `[start, end)`, not all of them whitespace.
 */
internal fun isValidActivationCode(
    code: CharArray,
    start: Int = 0,
    end: Int = code.size,
): Boolean {
    val length = end - start
    // Accepts 8 to 40 characters, so a trimmed code of 41 characters is refused.
    if (length < 8 || length >= 41) return false
    val allowed =
        (start until end).all { i ->
            val c = code[i]
            c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == ' ' || c == '-'
        }
    if (!allowed) return false
    // Ten spaces pass the character check above but are refused here.
    return (start until end).any { !code[it].isWhitespace() }
}

/**
 * Takes ownership of [input] (zeroes it) and runs [action] on a fresh trimmed
 * copy on [this], zeroing the copy in a `finally`. A rejected submit reports
 * [ActivationError.NOT_AVAILABLE] via [onRejected]; an invalid code reports
 * [ActivationError.REFUSED] without running [action].
 */
internal fun Executor.executeActivationCode(
    input: CharArray,
    onRejected: (ActivationError) -> Unit,
    action: (CharArray) -> Unit,
) {
    val code =
        try {
            val start = input.indexOfFirst { !it.isWhitespace() }
            // For an all-whitespace input, start is -1 and end is 0, and the start check below
            // catches this.
            val end = input.indexOfLast { !it.isWhitespace() } + 1
            if (start < 0 || !isValidActivationCode(input, start, end)) {
                null
            } else {
                input.copyOfRange(start, end)
            }
        } finally {
            input.fill('\u0000')
        }
    if (code == null) {
        onRejected(ActivationError.REFUSED)
        return
    }
    try {
        execute {
            try {
                action(code)
            } finally {
                code.fill('\u0000')
            }
        }
    } catch (cause: RejectedExecutionException) {
        // The task never ran, so its finally will not clear the copy.
        code.fill('\u0000')
        onRejected(ActivationError.NOT_AVAILABLE)
    }
}
