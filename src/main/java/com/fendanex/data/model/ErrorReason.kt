/*
 * Fifteen fixed error states, covering connection, permission, account and retry outcomes such as
 * RETRYING or COOLDOWN.
 */
package com.fendanex.data.model

enum class ErrorReason {
    NO_CONFIG,
    AUTH_EXPIRED,
    SERVER_UNREACHABLE,
    PROTOCOL_FAILED,
    VPN_PERMISSION,
    DEVICE_LIMIT,
    NETWORK_UNAVAILABLE,
    DEVICE_REVOKED,
    RETRYING,
    COOLDOWN,
    RETRIES_EXHAUSTED,
    NO_INTERNET,
    MAINTENANCE,
    INVALID_KEY,
    CONNECT_FAILED,
}
