/*
 * Immutable snapshot of setup progress: completion flags, step counts and percentage, an optional
 * next step key, and the per-step items.
 */
package ng.com.gwabs.merchant.tms

data class SetupProgressSnapshot(
    val setupCompleted: Boolean,
    val readyToTransact: Boolean,
    val completionPercent: Int,
    val completedStepsCount: Int,
    val totalStepsCount: Int,
    val nextStepKey: String?,
    val nextStepLabel: String,
    val steps: List<SetupStepItem>
)
