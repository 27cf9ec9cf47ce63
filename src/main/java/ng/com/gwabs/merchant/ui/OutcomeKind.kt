package ng.com.gwabs.merchant.ui

// ─── Outcome classification ───────────────────────
enum class OutcomeKind { SUCCESS, RECOVERABLE, UNCERTAIN, FATAL }
