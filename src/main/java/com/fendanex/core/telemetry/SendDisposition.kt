package com.fendanex.core.telemetry

/** What a telemetry queue does with a row after one send attempt (see [dispositionFor]). */
enum class SendDisposition {
    /** The server took it: remove the row. */
    ACCEPTED,
    /** Transient failure (transport, 429, 5xx): keep the row and back off. */
    RETRY_LATER,
    /** Permanent rejection: drop the row. */
    DROP_PERMANENT,
}
