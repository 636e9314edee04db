package app.build

import android.os.Build
import android.os.ext.SdkExtensions as SdkExtensionsCompat
import java.util.Locale

object BuildCompat {
    /**
     * Returns true on API 35 and above, or on an API 34 pre-release build whose
     * codename sorts at or after VanillaIceCream.
     */
    fun isVanillaIceCreamOrLater(): Boolean {
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 35) {
            return true
        }
        if (sdk >= 34) {
            val codename = Build.VERSION.CODENAME
            // Pre-release builds report a codename instead of "REL". Locale.ROOT keeps the case
            // mapping independent of locale, and the comparison is lexicographic.
            if (codename != "REL" &&
                codename.uppercase(Locale.ROOT) >= "VanillaIceCream".uppercase(Locale.ROOT)
            ) {
                return true
            }
        }
        return false
    }

    init {
        // Reads the SDK extension versions once on API 30 and above.
        val sdk = Build.VERSION.SDK_INT
        // Each call is made only on API 30 and above; the returned versions are discarded.
        if (sdk >= Build.VERSION_CODES.R) {
            SdkExtensionsCompat.getExtensionVersion(Build.VERSION_CODES.R)
        }
        if (sdk >= Build.VERSION_CODES.R) {
            SdkExtensionsCompat.getExtensionVersion(Build.VERSION_CODES.S)
        }
        if (sdk >= Build.VERSION_CODES.R) {
            SdkExtensionsCompat.getExtensionVersion(Build.VERSION_CODES.TIRAMISU) // API level 33
        }
        if (sdk >= Build.VERSION_CODES.R) {
            SdkExtensionsCompat.getExtensionVersion(1000000)
        }
    }
}
