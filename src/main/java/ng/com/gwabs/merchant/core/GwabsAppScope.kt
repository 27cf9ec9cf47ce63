/*
 * Process-wide coroutine scope for short background work that must finish even if the screen that
 * started it goes away (for example a password check started from a dialog). A SupervisorJob keeps
 * one failed task from cancelling the others.
 */
package ng.com.gwabs.merchant.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object GwabsAppScope {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Runs [block] on the IO dispatcher; callers switch to Main themselves to touch UI state. */
    fun launchIo(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)
}
