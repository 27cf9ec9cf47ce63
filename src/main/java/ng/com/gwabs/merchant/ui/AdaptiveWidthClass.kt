package ng.com.gwabs.merchant.ui

/** Coarse width buckets for POS shell layout decisions. */
enum class AdaptiveWidthClass {
    /** Screen width below 600dp. */
    COMPACT,
    /** Screen width from 600dp up to 840dp. */
    MEDIUM,
    /** Screen width of 840dp and above. */
    EXPANDED,
}
