package ng.com.gwabs.merchant.ui

/** One scheme's row in the scheme-mix breakdown. */
data class SchemeMixRow(val label: String, val count: Int, val volumeMinor: Long, val shareFraction: Float)
