/*
 * Six connection states, including a paused and an error state.
 */
package com.fendanex.data.model

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    PAUSED,
    ERROR
}
