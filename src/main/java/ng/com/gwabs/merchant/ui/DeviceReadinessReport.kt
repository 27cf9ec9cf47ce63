/*
 * Builds a five-row device readiness checklist from raw boolean probes and derives two summary
 * flags from it. evaluate pairs related probes into per-row ready values and gives each
 * ReadinessCheckItem a detail message chosen from those probes. Only the NFC, accessibility and
 * activation/keys rows are marked as blocking card payments. The keystore and licence rows are
 * informational, so neither summary flag looks at them.
 */
package ng.com.gwabs.merchant.ui

import android.content.Context
import android.nfc.NfcAdapter
import ng.com.gwabs.softpos.sdk.SoftPosEngine

data class DeviceReadinessReport(
    val items: List<ReadinessCheckItem>,
    val canAcceptCardPayments: Boolean,
    val needsSetupAttention: Boolean,
) {
    companion object {
        /**
         * A pure function with no shared state, so it can be called again whenever any probe
         * changes. An empty blockingAccessibilityServices list counts as clear, and each non-empty
         * entry is shown by name.
         */
        fun evaluate(
            nfcHardwarePresent: Boolean,
            nfcEnabled: Boolean,
            blockingAccessibilityServices: List<String>,
            hardwareKeystoreBacked: Boolean,
            online: Boolean,
            licenseVerified: Boolean,
            terminalActivated: Boolean,
            keysReady: Boolean,
        ): DeviceReadinessReport {
            val accessibilityClear = blockingAccessibilityServices.isEmpty()
            val nfcOk = nfcHardwarePresent && nfcEnabled
            val licenceOk = online && licenseVerified
            val keysAndActivation = terminalActivated && keysReady

            val items =
                listOf(
                    ReadinessCheckItem(
                        title = "Contactless NFC Reader",
                        detail =
                            when {
                                // Missing hardware is checked first, so a phone with no NFC
                                // reports that even if nfcEnabled is true; nfcOk is false either
                                // way.
                                !nfcHardwarePresent -> "This phone has no NFC hardware."
                                nfcEnabled -> "NFC is turned on and ready for card taps."
                                else -> "NFC is switched off. Turn it on to read contactless cards."
                            },
                        passed = nfcOk,
                        critical = true,
                    ),
                    ReadinessCheckItem(
                        title = "Screen / Accessibility Shield",
                        detail =
                            if (accessibilityClear) {
                                "No conflicting accessibility service is active."
                            } else {
                                // joinToString uses its default ", " separator, so ["A", "B"]
                                // shows as "A, B" in the message.
                                val names =
                                    blockingAccessibilityServices.joinToString()
                                "Turn off active accessibility services ($names) before tapping cards."
                            },
                        passed = accessibilityClear,
                        critical = true,
                    ),
                    ReadinessCheckItem(
                        title = "Hardware Keystore & SDK",
                        detail =
                            if (hardwareKeystoreBacked) {
                                "Hardware TEE / StrongBox key storage active."
                            } else {
                                "Hardware attestation unavailable; running in software keystore mode."
                            },
                        passed = hardwareKeystoreBacked,
                        critical = false,
                    ),
                    ReadinessCheckItem(
                        title = "Network & SDK Licence",
                        detail =
                            when {
                                // Being offline wins over licenseVerified, so offline with a
                                // verified licence still reads "offline" and licenceOk is false.
                                !online -> "Device is currently offline."
                                licenseVerified -> "Online & SDK lease verified."
                                else -> "Online, licence verification pending — tap Refresh Licence."
                            },
                        passed = licenceOk,
                        critical = false,
                    ),
                    ReadinessCheckItem(
                        title = "Terminal Activation & Keys",
                        detail =
                            when {
                                // An inactive terminal is reported before key state, so keysReady
                                // = true without activation still shows the not-activated message.
                                !terminalActivated -> "No processor (Cradle/Teasy) is activated yet."
                                keysReady -> "Processor keys & PIN protection loaded."
                                else -> "Terminal activated; run Key Exchange to load session keys."
                            },
                        passed = keysAndActivation,
                        critical = true,
                    ),
                )

            // This is the AND of the three blocking rows' ready values. For example, a software
            // keystore while offline, with NFC on, no accessibility services and keys loaded,
            // still gives true.
            val cardReady =
                nfcOk && accessibilityClear && terminalActivated && keysReady

            // By De Morgan this is always !cardReady, so the keystore and licence rows never raise
            // it.
            val needsAttention =
                !nfcOk || !accessibilityClear || !terminalActivated || !keysReady

            return DeviceReadinessReport(
                items = items,
                canAcceptCardPayments = cardReady,
                needsSetupAttention = needsAttention,
            )
        }
    }
}

/**
 * Reads the device probes behind [DeviceReadinessReport.evaluate]: NFC hardware and switch, enabled
 * accessibility services, hardware-backed keys, the view model's online flag, the SDK licence lease,
 * the active processor and the engine's loaded keys. A probe that throws counts as not ready.
 */
internal fun readDeviceReadiness(context: Context, vm: SaleViewModel): DeviceReadinessReport {
    val nfc = runCatching { NfcAdapter.getDefaultAdapter(context) }.getOrNull()
    val engine = runCatching { SoftPosEngine.status() }.getOrNull()
    return DeviceReadinessReport.evaluate(
        nfcHardwarePresent = nfc != null,
        nfcEnabled = nfc?.isEnabled == true,
        blockingAccessibilityServices = enabledAccessibilityServiceLabels(context),
        hardwareKeystoreBacked = runCatching { SoftPosEngine.getDeviceIdentity().isHardwareBacked }.getOrDefault(false),
        online = vm.online,
        licenseVerified = runCatching { SoftPosEngine.licenseStatus().verified }.getOrDefault(false),
        terminalActivated = vm.partnerActivated,
        keysReady = engine != null && engine.terminalConfigured && engine.cardKeyLoaded,
    )
}
