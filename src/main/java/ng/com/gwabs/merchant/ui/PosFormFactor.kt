/*
 * Names four screen layout classes, from compact phones to wide desktops.
 */
package ng.com.gwabs.merchant.ui

enum class PosFormFactor { COMPACT_PHONE, MINI_POS_COMPACT, FOLDABLE_OR_TABLET, DESKTOP_WIDE }
