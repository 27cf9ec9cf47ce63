/*
 * Each constant fixes its extension and MIME type together, so the two cannot disagree.
 */
package ng.com.gwabs.merchant.output

/**
 * File extension and MIME type used when sharing a receipt.
 */
enum class ShareFormat(val extension: String, val mime: String) {
    PNG("png", "image/png"),
    PDF("pdf", "application/pdf")
}
