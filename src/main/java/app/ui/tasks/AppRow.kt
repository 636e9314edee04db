/*
 * Wraps an AppItem as one app row in the list.
 */
package app.ui.tasks

internal data class AppRow(val item: AppItem) : ListRow()
