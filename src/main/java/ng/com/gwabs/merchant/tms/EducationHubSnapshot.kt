/*
 * Bundles completed and total lesson counts with coach insight and lesson lists.
 */
package ng.com.gwabs.merchant.tms

data class EducationHubSnapshot(
    val completedCount: Int,
    val totalLessons: Int,
    val coachInsights: List<CoachInsightItem>,
    val lessons: List<EducationLessonItem>,
)
