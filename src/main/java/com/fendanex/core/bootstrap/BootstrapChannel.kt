/*
 * Contract for a source that tries to fetch a signed bootstrap bundle within a timeout.
 */
package com.fendanex.core.bootstrap

interface BootstrapChannel {
    val name: String
    val priority: Int
    /**
     * Null means no bundle was obtained; callers get 5000 ms unless they pass another timeout.
     */
    suspend fun tryFetch(timeoutMs: Long = 5000): SignedBundle?
}
