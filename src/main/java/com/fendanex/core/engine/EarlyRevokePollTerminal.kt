package com.fendanex.core.engine

import com.fendanex.core.engine.ProtocolCoordinator.enterRevokedTerminal

/**
 * Final step of the early revoke poll, which always enters the revoked terminal state.
 */
private suspend fun earlyRevokePollTerminal() {
    enterRevokedTerminal()
}
