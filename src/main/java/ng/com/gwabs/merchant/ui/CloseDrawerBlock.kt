/*
 * Suspend block that closes the given drawer and returns once close() returns. It ignores the
 * coroutine scope it receives.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

private class CloseDrawerBlock(private val drawerState: DrawerState) {
    suspend operator fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
