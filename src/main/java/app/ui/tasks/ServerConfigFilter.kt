package app.ui.tasks

import com.fendanex.core.engine.ColdStartChain
import com.fendanex.data.model.ServerConfig
import java.util.Locale

/** Keeps items whose lower-cased label contains [query]; an empty query keeps every item. */
internal fun appLabelFilter(query: String): (AppItem) -> Boolean = { item ->
    query.isEmpty() || item.label.lowercase(Locale.ROOT).contains(query)
}

/** Hands each [ServerConfig] to [ColdStartChain] together with [key]. */
internal fun coldStartSelector(key: String): (ServerConfig) -> Any? = { config ->
    ColdStartChain.selectCandidate(key, config)
}
