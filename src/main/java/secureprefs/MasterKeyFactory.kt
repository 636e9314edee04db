package secureprefs

import android.content.Context
import androidx.security.crypto.MasterKey

/** Builds (or loads) the app's AES-256-GCM master key in the Android keystore. */
object MasterKeyFactory {

    @JvmStatic
    fun create(context: Context): MasterKey =
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
}
