/*
 * Stands in for the phone's fingerprint sensor and the system biometric prompt, for runs and tests
 * here, through Robolectric's ShadowBiometricManager and ShadowBiometricPrompt: enroll(context)
 * makes canAuthenticate report an enrolled biometric; answer(true) authenticates the prompt on
 * screen; answer(false) rejects the finger five times, then locks out the sensor as a device does
 * (the prompt's BIOMETRIC_ERROR_LOCKOUT). answer gives false when no prompt is showing.
 */
package stubs.device

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

object BiometricSensor {
    fun enroll(context: Context) {
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    }

    fun answer(ok: Boolean): Boolean {
        if (ShadowBiometricPrompt.getCurrentPrompt() == null) return false
        if (ok) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        } else {
            repeat(5) { ShadowBiometricPrompt.failCurrentSessionOnce() }
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT,
                "Too many attempts. Try again later.",
            )
        }
        ShadowLooper.idleMainLooper()
        return true
    }
}
