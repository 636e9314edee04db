package app.ui.tasks

import com.fendanex.core.server.countryCodeOf
import com.fendanex.data.model.ServerConfig
import java.util.Locale

/** Keeps items whose lower-cased label contains [query]; an empty query keeps every item. */
internal fun appLabelFilter(query: String): (AppItem) -> Boolean = { item ->
    query.isEmpty() || item.label.lowercase(Locale.ROOT).contains(query)
}

/** Sort key of the cold-start chain: 0 for a [ServerConfig] in country [key], else 1. */
internal fun coldStartSelector(key: String): (ServerConfig) -> Any? = { config ->
    if (countryCodeOf(config) == key) 0 else 1
}
