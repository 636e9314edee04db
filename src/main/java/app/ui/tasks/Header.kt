/*
 * Section header with a title and an optional action label and callback.
 */
package app.ui.tasks

internal data class Header(
    val title: String,
    val actionLabel: String?,
    val onAction: (() -> Any?)?
) : ListRow()
