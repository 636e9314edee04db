package com.fendanex.core.impulse

/**
 * Pure, Android-free decision of what stealth intent the VPN service
 * should enter:
 *
 * - If the bypass-apps storage was flagged as degraded, impulse is enabled
 *   with the compiled fallback list and the result is marked degraded.
 * - Otherwise, impulse uses the stored list only when the stored flag is on
 *   and the mode is Stealth; in every other case the stored flag is kept and
 *   `bypassApps` is empty.
 */
data class StealthIntent(
    val impulseEnabled: Boolean,
    val bypassApps: List<String>,
    val degraded: Boolean,
)

fun resolveStealthIntent(
    storageDegraded: Boolean,
    storedEnabled: Boolean,
    mode: BypassAppsStorage.ModeType,
    storedApps: List<String>,
    compiledFallback: List<String>,
): StealthIntent = when {
    /**
     * Degraded storage overrides both flag and mode, so storedEnabled=false still yields
     * impulseEnabled=true with the compiled fallback.
     */
    storageDegraded -> StealthIntent(
        impulseEnabled = true,
        bypassApps = compiledFallback,
        degraded = true,
    )
    /**
     * Enabled outside Stealth mode keeps impulseEnabled true but with an empty bypass list.
     */
    storedEnabled && mode == BypassAppsStorage.ModeType.STEALTH -> StealthIntent(
        impulseEnabled = true,
        bypassApps = storedApps,
        degraded = false,
    )
    else -> StealthIntent(
        impulseEnabled = storedEnabled,
        bypassApps = emptyList(),
        degraded = false,
    )
}
