package ng.com.gwabs.softpos.sdk.internal

import ng.com.gwabs.softpos.kernel.api.ContactlessKernel
import ng.com.gwabs.softpos.kernel.oda.CapkStore
import ng.com.gwabs.softpos.kernel.verve.VerveKernel

/**
 * Builds the experimental Verve contactless kernel over the given [CapkStore].
 */
internal fun experimentalVerveKernel(capks: CapkStore): ContactlessKernel = VerveKernel(capks)
