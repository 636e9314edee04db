package app.ui.tasks

import java.util.Locale

/** Orders items by their label, ignoring case. */
internal fun appLabelComparator(): Comparator<AppItem> =
    compareBy { it.label.lowercase(Locale.ROOT) }
