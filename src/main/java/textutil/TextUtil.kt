package textutil

import com.fendanex.data.model.ServerConfig

/** Longest value [sanitize] lets through into a log line. */
private const val MAX_LOG_VALUE = 64

/**
 * Makes a value safe for one log line: control characters (newlines included) become '?',
 * and anything past [MAX_LOG_VALUE] characters is cut with an ellipsis.
 */
fun String.sanitize(): String {
    val clean = map { if (it.isISOControl()) '?' else it }.joinToString("")
    return if (clean.length > MAX_LOG_VALUE) clean.take(MAX_LOG_VALUE) + "…" else clean
}

/** Short log form of a config: protocol, node id and transport, no secrets and no address. */
fun ServerConfig.describe(): String = "${protocol.sanitize()}/${serverId.sanitize()}/${transport.sanitize()}"
