package com.fendanex.core

import android.content.Context
import com.fendanex.data.api.AuthManager

/** Marks the start of a logged-in session before the main screen opens. */
object SessionGuard {

    /** A session is entered only with a stored token; the auth state then reads Valid. */
    fun enterSession(context: Context) {
        if (AuthManager.hasToken(context)) AuthManager.markValidWithCurrentExpiry()
    }
}
