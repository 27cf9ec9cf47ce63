/*
 * Horizontal alignment choices for receipt text; ReceiptDocumentBuilder maps each one to a printer
 * alignment command.
 */
package ng.com.gwabs.softpos.sdk

enum class ReceiptAlign {
    LEFT,
    CENTER,
    RIGHT,
}
