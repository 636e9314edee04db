package keystore

import android.content.Context
import androidx.security.crypto.MasterKey

/** The app's AES-256-GCM master key in the Android keystore, for encrypted storage. */
object StorageKeyProvider {
    fun build(context: Context): MasterKey =
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
}
