/*
 * Holds one terminal's attach configuration and turns it into contactless kernels. kernels wraps
 * each scheme's kernel so that each transaction looks up the activated AID by its position in
 * aids. That row index picks a per-row Visa or Mastercard config, or the sandbox default when the
 * row has none. isCurrent compares the clock against the expiry, and sandboxDefaults builds a
 * ready instance over a fixed AID table.
 */
package ng.com.gwabs.softpos.sdk.internal

import java.time.Clock
import ng.com.gwabs.softpos.kernel.afrigo.AfrigoKernel
import ng.com.gwabs.softpos.kernel.api.AidConfig
import ng.com.gwabs.softpos.kernel.api.ContactlessKernel
import ng.com.gwabs.softpos.kernel.api.KernelActivation
import ng.com.gwabs.softpos.kernel.api.KernelId
import ng.com.gwabs.softpos.kernel.api.KernelOutcome
import ng.com.gwabs.softpos.kernel.mastercard.MastercardConfig
import ng.com.gwabs.softpos.kernel.mastercard.MastercardKernel
import ng.com.gwabs.softpos.kernel.oda.CapkStore
import ng.com.gwabs.softpos.kernel.transport.CardTransport
import ng.com.gwabs.softpos.kernel.util.Hex
import ng.com.gwabs.softpos.kernel.visa.VisaConfig
import ng.com.gwabs.softpos.kernel.visa.VisaKernel

/**
 * The kernels and limits an attach installs. [sandboxDefaults] is a sandbox configuration
 * with a standard contactless AID table.
 */
internal data class TerminalParameters(
    val version: String,
    val merchantId: String,
    val terminalId: String,
    val countryCode: Int,
    val aids: List<AidConfig>,
    val isoDepTimeoutMs: Int = 2500,
    val pilotBelowCvmMaxMinor: Long = 500_000,
    val clock: Clock = Clock.systemDefaultZone(),
    val capks: CapkStore = CapkStore.EMPTY,
    /** Parameter overrides per AID row; absent rows use sandbox defaults. */
    val visaConfigs: Map<Int, VisaConfig> = emptyMap(),
    val mastercardConfigs: Map<Int, MastercardConfig> = emptyMap(),
    /** The Merchant Category Code, if configured. */
    val merchantCategoryCode: Int? = null,
    /** Epoch-seconds expiry of this configuration; see [isCurrent]. */
    val notAfterEpochSeconds: Long = Long.MAX_VALUE,
    /** Whether the experimental Verve kernel is registered. Off by default. */
    val experimentalVerveEnabled: Boolean = false,
) {
    /** Current time within the configuration's validity window. */
    val isCurrent: Boolean
        get() = clock.instant().epochSecond <= notAfterEpochSeconds

    /**
     * This terminal's [ContactlessKernel] per scheme. Visa and Mastercard are always
     * present; Afrigo and Verve only when [aids] carries rows for them. A transaction's
     * [AidConfig] resolves to its per-kernel config by its index in [aids].
     */
    fun kernels(): List<ContactlessKernel> = buildList {
        add(kernelForAid(KernelId.VISA) { row ->
            VisaKernel(visaConfigs[row] ?: VisaConfig.sandboxDefaults(), capks)
        })
        add(kernelForAid(KernelId.MASTERCARD) { row ->
            MastercardKernel(mastercardConfigs[row] ?: MastercardConfig.sandboxDefaults(), capks)
        })
        // Afrigo is added only if some AID row names it, whereas Visa and Mastercard above are
        // added even with no rows of their own.
        if (aids.any { it.kernelId() == KernelId.AFRIGO }) {
            add(kernelForAid(KernelId.AFRIGO) { AfrigoKernel(capks) })
        }
        // Verve needs both the flag and a VERVE row, and is skipped when experimentalVerveKernel
        // returns null.
        if (experimentalVerveEnabled) {
            if (aids.any { it.kernelId() == KernelId.VERVE }) {
                experimentalVerveKernel(capks)?.let { add(it) }
            }
        }
    }

    /**
     * Builds the delegating kernel, which reports the given scheme and puts off choosing a
     * concrete kernel until process knows the row.
     */
    private fun kernelForAid(
        scheme: KernelId,
        create: (row: Int) -> ContactlessKernel,
    ): ContactlessKernel = object : ContactlessKernel {
        override fun id(): KernelId = scheme

        override fun process(transport: CardTransport, activation: KernelActivation): KernelOutcome {
            // The activated AID must come from this terminal's AID table.
            val row = aids.indexOf(activation.aidConfig())
            // indexOf finds the first equal row, so duplicate rows share the first row's config.
            // An AID outside the table fails here with IllegalStateException before any card
            // exchange.
            check(row >= 0)
            // A fresh kernel is built for every transaction, so the per-row config is looked up at
            // each process call rather than when kernels runs.
            return create(row).process(transport, activation)
        }
    }

    internal companion object {
        /** Pilot hard limit, in minor units. */
        const val PILOT_HARD_LIMIT_MINOR = 500_000L

        /** Sandbox configuration: a standard contactless AID table with default limits. */
        fun sandboxDefaults(): TerminalParameters {
            val aids = buildList<AidConfig> {
                fun addScheme(kernel: KernelId, vararg names: String) {
                    names.forEach {
                        // Every sandbox row gets the same flag and the same three amounts; only
                        // the AID bytes and the scheme differ.
                        add(AidConfig(Hex.decode(it), kernel, true, 5_000_000L, 0L, 1_500_000L))
                    }
                }

                addScheme(
                    KernelId.VISA,
                    "A0000000031010", "A0000000032010", "A0000000032020", "A0000000033010", "A0000000038010", "A0000000980840",
                )
                addScheme(
                    KernelId.MASTERCARD,
                    "A0000000041010", "A0000000043060", "A0000000043020", "A0000000043010", "A0000000046000",
                )
                addScheme(KernelId.AFRIGO, "A0000008910001", "A0000008910002", "A000000891")
            }

            // Only the identity fields and aids are set, so every other field keeps its default:
            // no CAPKs, no per-row overrides, no expiry and Verve off.
            return TerminalParameters(
                version = "sandbox-0",
                merchantId = "SANDBOX-MERCHANT",
                terminalId = "SBX00001",
                countryCode = 566,
                aids = aids,
            )
        }
    }
}
