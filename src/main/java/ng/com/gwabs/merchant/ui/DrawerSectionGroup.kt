/*
 * Groups drawer rows under one titled heading and keeps the rows in list order.
 */
package ng.com.gwabs.merchant.ui

internal data class DrawerSectionGroup(
    val title: String,
    val items: List<DrawerNavEntry>,
)
