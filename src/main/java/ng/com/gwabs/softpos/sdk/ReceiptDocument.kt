package ng.com.gwabs.softpos.sdk

/** Immutable ESC/POS receipt for thermal printing. */
class ReceiptDocument internal constructor(
    private val escPosBytes: ByteArray,
    val previewText: String,
    val paperWidth: PaperWidth,
) {
    fun toEscPosBytes(): ByteArray = escPosBytes.copyOf()
}
