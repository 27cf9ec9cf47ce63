/*
 * Wraps the kernel lookup on terminal parameters as a function object, so it can be passed
 * wherever a parameters-to-kernels mapping is expected.
 */
package ng.com.gwabs.softpos.sdk

import ng.com.gwabs.softpos.kernel.api.ContactlessKernel
import ng.com.gwabs.softpos.sdk.internal.TerminalParameters

/** Reads the contactless kernels from [TerminalParameters]. */
internal object ParametersKernelsLookup : (TerminalParameters) -> List<ContactlessKernel> {
    override fun invoke(parameters: TerminalParameters): List<ContactlessKernel> = parameters.kernels()
}
