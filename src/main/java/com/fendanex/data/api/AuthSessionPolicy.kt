package com.fendanex.data.api

/**
 * Whether the auth session counts as live for the given state.
 *
 * - [AuthManager.AuthState.Unknown] / [AuthManager.AuthState.Refreshing]: live if a token is present.
 * - [AuthManager.AuthState.Valid]: live if a token is present.
 * - [AuthManager.AuthState.Expired]: never live.
 *
 * Pure function (no Context/DataStore).
 */
fun authSessionIsLive(state: AuthManager.AuthState, hasToken: Boolean): Boolean =
    when (state) {
        is AuthManager.AuthState.Valid -> hasToken
        // Expired ignores hasToken, so a stored token never revives it. With no else branch,
        // adding an AuthState breaks compilation here.
        AuthManager.AuthState.Expired -> false
        AuthManager.AuthState.Refreshing, AuthManager.AuthState.Unknown -> hasToken
    }
