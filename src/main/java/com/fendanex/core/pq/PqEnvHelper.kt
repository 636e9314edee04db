/*
 * Loads the pq_env_helper native library when the object initializes and stores the outcome in
 * libraryLoaded, which activate checks before calling nativeActivateMlkem. Failures of both the
 * load and the native call are logged and never thrown.
 */
package com.fendanex.core.pq

import logging.ErrorLogger

object PqEnvHelper {
    private external fun nativeActivateMlkem()

    @JvmField
    @Volatile
    var libraryLoaded: Boolean
    init {
        libraryLoaded = try {
            System.loadLibrary("pq_env_helper")
            true
        } catch (t: Throwable) {
            // pq_env_helper.so отсутствует/повреждён — клиент работает без PQ
            // (graceful degradation), провал только логируется.
            ErrorLogger.log(
                "pq_env_helper load failed — PQ activation skipped (no-PQ fallback): ",
                t.message,
                "PqEnvHelper",
            )
            false
        }
    }

    fun activate() {
        // Skips the native call, which would otherwise throw UnsatisfiedLinkError.
        if (!libraryLoaded) return
        try {
            nativeActivateMlkem()
        } catch (t: Throwable) {
            ErrorLogger.log("nativeActivateMlkem threw — PQ activation skipped: ", t.message, "PqEnvHelper")
        }
    }
}
