package ng.com.gwabs.softpos.sdk

/** Thermal printer paper width. */
enum class PaperWidth(val columns: Int) { MM_58(32), MM_80(48) }
