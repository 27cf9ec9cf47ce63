/*
 * Selects normal, double-height, double-width or both-doubled receipt text.
 */
package ng.com.gwabs.softpos.sdk

/** Text size for receipt lines. */
enum class ReceiptTextSize {
    NORMAL,
    DOUBLE_HEIGHT,
    DOUBLE_WIDTH,
    DOUBLE_BOTH,
}
