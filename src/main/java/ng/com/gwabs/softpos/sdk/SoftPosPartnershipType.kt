/*
 * Maps each partnership type to the set of service capabilities it gets by default.
 */
package ng.com.gwabs.softpos.sdk

import ng.com.gwabs.softpos.sdk.SoftPosServiceCapability.*

enum class SoftPosPartnershipType {
    DIRECT_MERCHANT,
    AGENCY_AGENT,
    HYBRID_MERCHANT_AGENT,
    BANK_PARTNER,
    MFB_PARTNER,
    FINTECH_PARTNER,
    WHITE_LABEL;

    // Only the first two types get hand-picked sets: merchants lack cash-out and bill payment,
    // agents lack card purchase and storefront tools. A capability added later reaches the other
    // five types automatically, but must be added to these sets by hand.
    fun defaultCapabilities(): Set<SoftPosServiceCapability> = when (this) {
        DIRECT_MERCHANT -> setOf(
            CARD_PURCHASE,
            PAY_BY_TRANSFER,
            CARD_BALANCE_ENQUIRY,
            SUB_WALLET_SWEEP,
            SOCIAL_STOREFRONT,
            INVOICING_CRM,
            POS_PRO,
            AI_MARKETING_STUDIO,
            LIVENESS_KYC,
        )
        AGENCY_AGENT -> setOf(
            AGENCY_CASHOUT,
            PAY_BY_TRANSFER,
            CARD_BALANCE_ENQUIRY,
            BILL_PAYMENT,
            SUB_WALLET_SWEEP,
            LIVENESS_KYC,
        )
        HYBRID_MERCHANT_AGENT,
        BANK_PARTNER,
        MFB_PARTNER,
        FINTECH_PARTNER,
        WHITE_LABEL -> SoftPosServiceCapability.entries.toSet()
    }
}
