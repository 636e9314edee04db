package secureprefs

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Opens an [EncryptedSharedPreferences] file (AES-256-SIV keys, AES-256-GCM values) under
 * [masterKey]. Throws when the file cannot be opened or decrypted; callers handle the fallback.
 */
object EncryptedPrefs {

    @JvmStatic
    fun create(context: Context, name: String, masterKey: MasterKey): SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            name,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    @JvmStatic
    fun open(context: Context, name: String, masterKey: MasterKey): SharedPreferences =
        create(context, name, masterKey)
}
