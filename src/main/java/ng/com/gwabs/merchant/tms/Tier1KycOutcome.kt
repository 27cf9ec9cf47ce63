package ng.com.gwabs.merchant.tms

/** Vendor response of a tier-1 KYC submission. */
data class Tier1KycOutcome(
    /** The vendor's human-readable message. */
    val banner: String,
    val effectiveTier: String,
    /** Submission status as reported by the vendor. */
    val submissionStatus: String,
    val singleLimitMinor: Long,
    val dailyLimitMinor: Long,
)
