package com.fendanex.core.water

import android.os.Build

/** Maps the primary entry of [Build.SUPPORTED_ABIS] to a canonical
 *  Android ABI tag, defaulting to arm64-v8a when none is reported.
 *  32-bit ARM maps to armeabi-v7a; anything else returns the raw
 *  device-reported tag. */
private fun abiTag(): String {
    val primary = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
    return when {
        primary.startsWith("arm64") -> "arm64-v8a"
        primary.startsWith("armeabi") -> "armeabi-v7a"
        else -> primary
    }
}
