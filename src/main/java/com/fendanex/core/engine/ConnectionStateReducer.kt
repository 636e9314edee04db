package com.fendanex.core.engine

import com.fendanex.data.model.ConnectionState

/**
 * Pure-function reducer deciding whether an incoming connection state is
 * applied, and whether the terminal latch is set afterwards.
 */
object ConnectionStateReducer {

    data class Decision(
        /** Whether the incoming state should be applied at all. */
        val accept: Boolean,
        /** Whether a terminal state is latched after this decision. */
        val terminalLatched: Boolean,
    )

    /**
     * Authoritative states are always accepted: a terminal one sets the latch,
     * CONNECTING clears it, anything else leaves it as it was.
     *
     * Non-authoritative states are refused while latched unless they are
     * terminal; otherwise they are accepted, and a terminal one sets the latch.
     */
    fun decide(
        latched: Boolean,
        incoming: ConnectionState,
        authoritative: Boolean,
    ): Decision {
        /**
         * Only DISCONNECTED and ERROR are terminal. PAUSED and CONNECTING are not.
         */
        fun isTerminal(cs: ConnectionState) = cs == ConnectionState.DISCONNECTED || cs == ConnectionState.ERROR

        if (authoritative) {
            val newLatched = when {
                isTerminal(incoming) -> true
                // An authoritative CONNECTING is the only way to clear the latch. No
                // non-authoritative state ever clears it.
                incoming == ConnectionState.CONNECTING -> false
                else -> latched
            }
            return Decision(accept = true, terminalLatched = newLatched)
        }

        /**
         * For example, when latched, a non-authoritative CONNECTED is refused. A non-authoritative
         * ERROR is accepted and the latch stays set.
         */
        return when {
            // Already latched + a non-terminal state → refused, latch kept.
            latched && !isTerminal(incoming) -> Decision(accept = false, terminalLatched = true)

            // Everything else is accepted; an incoming terminal (re-)asserts the latch.
            else -> Decision(accept = true, terminalLatched = latched || isTerminal(incoming))
        }
    }
}
