/*
 * Checks whether the device can perform biometric authentication and shows the system biometric
 * prompt, routing each outcome to one of three caller callbacks. Callers can use
 * isHardwareAvailable to decide whether to offer authenticate, and authenticate still reports
 * through onError if the prompt cannot be built or shown. All callbacks run on the context's main
 * executor, so callers can update UI state directly.
 */
package ng.com.gwabs.merchant.ui

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal

/**
 * Wraps the platform biometric prompt and hardware check.
 */
object BiometricAuthHelper {

    /**
     * True only when canAuthenticate reports success, which also requires an enrolled biometric,
     * so hardware without enrolment gives false. Any exception, including a missing service,
     * yields false instead of propagating.
     */
    fun isHardwareAvailable(context: Context): Boolean = try {
        val mgr = context.getSystemService(BiometricManager::class.java)
        if (mgr == null) false else when {
            // The authenticator-type overload exists from API 30; older releases use the
            // deprecated no-argument check.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                    BiometricManager.BIOMETRIC_SUCCESS
            else -> @Suppress("DEPRECATION") (mgr.canAuthenticate() ==
                BiometricManager.BIOMETRIC_SUCCESS)
        }
    } catch (t: Throwable) {
        false
    }

    /**
     * Launches the system biometric prompt. [onSuccess] runs on authenticated
     * biometric; [onFallbackPin] runs when the negative button is chosen or the
     * prompt is cancelled; [onError] runs on other errors or when the prompt
     * cannot be shown.
     */
    fun authenticate(
        context: Context,
        title: String,
        subtitle: String,
        negativeLabel: String = "Use Transaction PIN",
        onSuccess: () -> Unit,
        onFallbackPin: () -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            val prompt = BiometricPrompt.Builder(context)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButton(negativeLabel, context.mainExecutor) { _, _ -> onFallbackPin() }
                .build()
            val cancel = CancellationSignal()
            // A single unrecognised attempt triggers none of the three callbacks, because
            // onAuthenticationFailed is not overridden; the prompt stays open for another try.
            prompt.authenticate(cancel, context.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    onSuccess()
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    val msg = errString?.toString().orEmpty()
                    // Treat a cancelled prompt as a fallback request.
                    when (errorCode) {
                        BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
                        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED -> onFallbackPin()
                        else -> onError(msg.ifBlank { "Biometric verification unavailable" })
                    }
                }
            })
        } catch (t: Throwable) {
            onError(t.message ?: "Biometric prompt unavailable on this device")
        }
    }
}
