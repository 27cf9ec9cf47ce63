/*
 * Supported UI languages with their codes, native names and a right-to-left flag; fromCode matches
 * a trimmed code ignoring case and falls back to English.
 */
package ng.com.gwabs.merchant.ui

enum class GwabsLanguage(
    val code: String,
    val nativeLabel: String,
    val rtl: Boolean = false,
) {
    EN("EN", "English"),
    AR("AR", "العربية", rtl = true),
    FR("FR", "Français"),
    SW("SW", "Kiswahili");

    companion object {
        fun fromCode(code: String?): GwabsLanguage =
            entries.firstOrNull { it.code.equals(code?.trim(), ignoreCase = true) } ?: EN
    }
}
