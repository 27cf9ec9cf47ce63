/*
 * Lists the services a partnership can offer; SoftPosPartnershipType builds its default sets from
 * these entries.
 */
package ng.com.gwabs.softpos.sdk

enum class SoftPosServiceCapability {
    CARD_PURCHASE,
    AGENCY_CASHOUT,
    CARD_BALANCE_ENQUIRY,
    PAY_BY_TRANSFER,
    BILL_PAYMENT,
    SUB_WALLET_SWEEP,
    SOCIAL_STOREFRONT,
    INVOICING_CRM,
    POS_PRO,
    AI_MARKETING_STUDIO,
    LIVENESS_KYC,
}
