/*
 * Immutable lesson record: its text, takeaways, one multiple-choice quiz whose answer is a
 * position in quizOptions, and a completion flag.
 */
package ng.com.gwabs.merchant.tms

data class EducationLessonItem(
    val lessonId: String,
    val title: String,
    val category: String,
    val durationMinutes: Int,
    val targetAudience: String,
    val summary: String,
    val keyTakeaways: List<String>,
    val quizQuestion: String,
    val quizOptions: List<String>,
    val correctOptionIndex: Int,
    val completed: Boolean,
)
