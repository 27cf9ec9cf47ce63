/*
 * Holds the string-form EMV values that IccDataBuilder.build produces. Its toString leaves out the
 * label and ICC hex and reports only the ICC size, which is half the hex length because each byte
 * takes two hex characters.
 */
package ng.com.gwabs.softpos.sdk.internal.headless

/**
 * Internal carrier for the EMV metadata needed for the host call.
 * Holds no PAN or track data.
 */
internal data class PreparedEmvMetadata(
    val aid: String,
    val cardScheme: String,
    val applicationLabel: String?,
    val tvr: String,
    val iccDataHex: String,
    /** 071 = contactless */
    val posEntryMode: String,
    /** Built from the actual CVM that happened. */
    val posDataCode: String,
) {
    override fun toString(): String =
        "PreparedEmvMetadata(aid=$aid, cardScheme=$cardScheme, " +
            "tvr=$tvr, iccData=${iccDataHex.length / 2} bytes, " +
            "posEntryMode=$posEntryMode, posDataCode=$posDataCode)"
}
