package app.ui.tasks

/**
 * One row of the per-app list: a section [Header] or an [AppRow].
 */
internal sealed class ListRow
