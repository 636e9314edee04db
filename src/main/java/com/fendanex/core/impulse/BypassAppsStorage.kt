/*
 * Persists the VPN's per-app routing settings: a bypass package set, a VPN-only package set for
 * Economy mode, the Stealth/Economy mode, an on/off flag and a few related flags. Every read or
 * write of a stored value goes through prefs(), which lazily builds one EncryptedSharedPreferences
 * instance via securePrefs() and, on first use, copies the older plain preference file into it and
 * deletes that file. If encryption cannot be set up, reads fall back to the plain file, while
 * every setter refuses to write. The bypass set is never stored whole: it is computed as a
 * server-pushed list minus user removals plus user additions, and setBypassApps turns a desired
 * set back into those two deltas. Defaults come from the recommended package sets and are written
 * once per store by the ensure*Defaults helpers.
 */
package com.fendanex.core.impulse

import secureprefs.MasterKeyFactory

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences

/**
 * Apart from the cached prefs handle and its init flag, the object holds no mutable state, so all
 * callers in the process share one store and one initialization outcome.
 */
object BypassAppsStorage {
    private const val TAG = "BypassAppsStorage"
    /**
     * Encrypted file name; securePrefs deletes and recreates this file when its first opening
     * throws.
     */
    private const val PREFS_NAME = "fendanex_impulse_secure"
    /**
     * Plain file from before encryption: maybeMigrateLegacy reads it once and then deletes it, but
     * prefs() also returns this file as the store whenever encryption is unavailable.
     */
    private const val LEGACY_PREFS_NAME = "fendanex_impulse"
    /**
     * Pre-split bypass list; once ensureBypassDefaults has run its split step, these contents live
     * under KEY_USER_ADDED_BYPASS and this key is removed.
     */
    private const val KEY_BYPASS_APPS = "bypass_apps"
    private const val KEY_VPNONLY_APPS = "vpnonly_apps"
    private const val KEY_ENABLED = "impulse_enabled"
    private const val KEY_MODE_TYPE = "stealth_mode_type"
    private const val KEY_INITIALIZED = "initialized"
    private const val KEY_VPNONLY_INITIALIZED = "vpnonly_initialized"
    /**
     * Set after the plain-to-encrypted copy, and also when that copy threw, so migration is
     * attempted at most once per encrypted store.
     */
    private const val KEY_MIGRATED_V1 = "migrated_v1"
    private const val KEY_STEALTH_DISABLED_BY_PERMISSION_REVOKE = "stealth_disabled_by_perm_revoke"
    /**
     * The server list and the two user delta keys below combine in getBypassApps as (server -
     * removed) + added.
     */
    private const val KEY_SERVER_BYPASS_APPS = "server_bypass_apps"
    private const val KEY_SERVER_BYPASS_VERSION = "server_bypass_version"
    private const val KEY_USER_ADDED_BYPASS = "user_added_bypass"
    private const val KEY_USER_REMOVED_BYPASS = "user_removed_bypass"
    private const val KEY_MIGRATED_TO_SPLIT_V1 = "migrated_to_split_v1"
    /**
     * Stored as an Int so that absence (read back as -1) can mean no explicit choice; see
     * getUserStealthPreference.
     */
    private const val KEY_USER_STEALTH_PREF = "user_stealth_pref"

    // Cached encrypted prefs instance; creation is attempted only once
    @Volatile private var securePrefs: SharedPreferences? = null
    /**
     * Never reset once set, so a failed encrypted-prefs setup stays failed for the whole process
     * lifetime, and isStorageDegraded keeps returning true.
     */
    @Volatile private var prefsInitAttempted = false

    /**
     * Stored by name under KEY_MODE_TYPE; renaming a constant would make older stored values fall
     * back to STEALTH in getModeType.
     */
    enum class ModeType {
        STEALTH, ECONOMY
    }

    /**
     * titleResName holds a resource name as a plain string for callers to resolve; OTHER is the
     * category returned for packages missing from CATEGORY_MAP.
     */
    enum class AppCategory(val titleResName: String) {
        GOVERNMENT("category_government"),
        BANKING("category_banking"),
        MARKETPLACE("category_marketplace"),
        MEDIA_RU("category_media_ru"),
        YANDEX_SERVICES("category_yandex"),
        MESSAGING("category_messaging"),
        SOCIAL_GLOBAL("category_social_global"),
        STREAMING_GLOBAL("category_streaming_global"),
        AI_DEV("category_ai_dev"),
        GAMING("category_gaming"),
        PRODUCTIVITY("category_productivity"),
        OTHER("category_other")
    }

    /**
     * Nearly every public method calls this, so the migration check runs on each call until
     * KEY_MIGRATED_V1 is set; after that it costs one boolean read.
     */
    private fun prefs(context: Context): SharedPreferences {
        val secure = securePrefs(context)
        if (secure != null) {
            // Migration runs before the store is returned, so the caller's first read already sees
            // the copied values.
            maybeMigrateLegacy(context, secure)
            return secure
        }
        // Fallback to plain prefs if encrypted prefs are unavailable
        return context.applicationContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Returns false and touches nothing when encryption is unavailable; callers use that result as
     * a health signal. Otherwise it runs two one-time steps in a fixed order: the split migration,
     * then default seeding.
     */
    private fun ensureBypassDefaults(context: Context): Boolean {
        if (securePrefs(context) == null) return false
        val p = prefs(context)
        // Chain of moves: prefs() above may just have copied bypass_apps from the plain file into
        // the encrypted store, and this step then moves that set into user_added so it survives as
        // user choices.
        if (!p.getBoolean(KEY_MIGRATED_TO_SPLIT_V1, false)) {
            val legacy = p.getStringSet(KEY_BYPASS_APPS, emptySet()) ?: emptySet()
            if (legacy.isNotEmpty()) {
                p.edit()
                    .putStringSet(KEY_USER_ADDED_BYPASS, legacy)
                    .remove(KEY_BYPASS_APPS)
                    .putBoolean(KEY_MIGRATED_TO_SPLIT_V1, true)
                    .apply()
                Log.i(TAG, "Migrated ${legacy.size} legacy bypass apps to user_added split")
            } else {
                p.edit().putBoolean(KEY_MIGRATED_TO_SPLIT_V1, true).apply()
            }
        }
        // Seeding runs only while KEY_INITIALIZED is absent or false. A store migrated with
        // initialized=true keeps its user_added set; otherwise user_added is replaced by
        // RECOMMENDED_BYPASS_RU.
        if (p.getBoolean(KEY_INITIALIZED, false)) return true
        // Defaults go into user_added rather than the server list, so they stay in effect
        // regardless of what the server pushes, until setBypassApps recomputes the deltas.
        p.edit()
            .putStringSet(KEY_USER_ADDED_BYPASS, RECOMMENDED_BYPASS_RU)
            .putBoolean(KEY_INITIALIZED, true)
            .apply()
        return true
    }

    /**
     * Uses the same guard and one-time seeding as the bypass defaults, but VPN-only apps are kept
     * as one plain set with no server/user split.
     */
    private fun ensureVpnOnlyDefaults(context: Context): Boolean {
        if (securePrefs(context) == null) return false
        val p = prefs(context)
        if (p.getBoolean(KEY_VPNONLY_INITIALIZED, false)) return true
        p.edit()
            .putStringSet(KEY_VPNONLY_APPS, RECOMMENDED_VPNONLY)
            .putBoolean(KEY_VPNONLY_INITIALIZED, true)
            .apply()
        return true
    }

    /**
     * Double-checked lazy init. The unlocked check is the fast path once an outcome is recorded,
     * and the re-check inside the lock stops two threads from both building the store. The
     * outcome, null included, is cached for good.
     */
    private fun securePrefs(context: Context): SharedPreferences? {
        if (prefsInitAttempted) return securePrefs
        synchronized(this) {
            if (prefsInitAttempted) return securePrefs
            val appContext = context.applicationContext
            // Build the master key once so the retry below can reuse it.
            val masterKey = try {
                MasterKeyFactory.create(appContext)
            } catch (e: Exception) {
                // No retry for a master key failure: fall back to plain prefs.
                Log.w(TAG, "MasterKey build failed — using plain prefs fallback: ${e.message}")
                securePrefs = null
                // The flag is written after securePrefs, so a thread that passes the unlocked
                // check reads the final value through the volatile fields.
                prefsInitAttempted = true
                return null
            }
            securePrefs = try {
                EncryptedSharedPreferences.create(
                    appContext,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (firstFailure: Exception) {
                // Wipe the possibly corrupt preference file and retry creation once;
                // if that fails too, fall back to plain prefs.
                Log.w(TAG, "ESP failed, wiping and retrying: ${firstFailure.message}")
                // Deleting the file discards every encrypted setting. After a successful retry,
                // reads return defaults and the ensure*Defaults helpers seed again.
                appContext.deleteSharedPreferences(PREFS_NAME)
                try {
                    EncryptedSharedPreferences.create(
                        appContext, PREFS_NAME, masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                    )
                } catch (secondFailure: Exception) {
                    Log.e(TAG, "ESP retry failed — using plain prefs fallback: ${secondFailure.message}")
                    null
                }
            }
            // As in the failure branch, the flag is set only after securePrefs holds its result.
            prefsInitAttempted = true
            return securePrefs
        }
    }

    /**
     * Copies only known keys that are present in the plain file; the containsKey checks leave
     * absent keys absent, so defaults elsewhere still apply. apply() updates memory at once, so
     * the KEY_MIGRATED_V1 check at the top sees true on the next call, even before the disk write.
     */
    private fun maybeMigrateLegacy(context: Context, esp: SharedPreferences) {
        if (esp.getBoolean(KEY_MIGRATED_V1, false)) return
        val appContext = context.applicationContext
        try {
            val legacy = appContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
            val all = legacy.all
            if (all.isNotEmpty()) {
                val editor = esp.edit()
                legacy.getStringSet(KEY_BYPASS_APPS, null)?.let { editor.putStringSet(KEY_BYPASS_APPS, it) }
                legacy.getStringSet(KEY_VPNONLY_APPS, null)?.let { editor.putStringSet(KEY_VPNONLY_APPS, it) }
                if (all.containsKey(KEY_ENABLED)) editor.putBoolean(KEY_ENABLED, legacy.getBoolean(KEY_ENABLED, false))
                if (all.containsKey(KEY_MODE_TYPE)) editor.putString(KEY_MODE_TYPE, legacy.getString(KEY_MODE_TYPE, "STEALTH"))
                if (all.containsKey(KEY_INITIALIZED)) editor.putBoolean(KEY_INITIALIZED, legacy.getBoolean(KEY_INITIALIZED, false))
                if (all.containsKey(KEY_VPNONLY_INITIALIZED)) editor.putBoolean(KEY_VPNONLY_INITIALIZED, legacy.getBoolean(KEY_VPNONLY_INITIALIZED, false))
                editor.putBoolean(KEY_MIGRATED_V1, true).apply()
                Log.i(TAG, "Migrated ${all.size} keys from plain prefs to ESP")
            } else {
                esp.edit().putBoolean(KEY_MIGRATED_V1, true).apply()
            }
            // Reached only after the copy has been queued, so the plain values are dropped only
            // once the encrypted store holds them.
            appContext.deleteSharedPreferences(LEGACY_PREFS_NAME)
        } catch (e: Exception) {
            Log.e(TAG, "Legacy migration failed: " + e.message)
            // Marking the store migrated even after a failure stops the copy from being retried on
            // every prefs() call; on this path the plain file is left in place.
            try { esp.edit().putBoolean(KEY_MIGRATED_V1, true).apply() } catch (e1: Exception) {}
        }
    }

    /** Category of a package for display, or OTHER if it is not known. */
    fun categorize(packageName: String): AppCategory = CATEGORY_MAP[packageName] ?: AppCategory.OTHER

    /**
     * A stored name that matches no constant makes valueOf throw, which maps to STEALTH. For
     * example, a stored "ECONOMY" gives ECONOMY, while "TURBO" gives STEALTH.
     */
    fun getModeType(context: Context): ModeType {
        val str = prefs(context).getString(KEY_MODE_TYPE, ModeType.STEALTH.name) ?: ModeType.STEALTH.name
        return try {
            ModeType.valueOf(str)
        } catch (e: Exception) {
            ModeType.STEALTH
        }
    }

    /**
     * Writes only to the encrypted store; with a degraded store the call is dropped and
     * getModeType keeps returning whatever the plain file holds, or STEALTH.
     */
    fun setModeType(context: Context, type: ModeType) {
        if (securePrefs(context) == null) {
            Log.w(TAG, "mode_type_refuse_write_esp_unavailable: ESP creation failed, plain prefs would leak Stealth/Economy mode posture — skipping write.")
            return
        }
        prefs(context).edit().putString(KEY_MODE_TYPE, type.name).apply()
    }

    /**
     * Example: server {a,b,c}, removed {b} and added {d} give ({a,b,c} - {b}) + {d} = {a,c,d}. A
     * package in both removed and added still appears, because the addition is applied last. The
     * set operators build new sets, so the instances returned by SharedPreferences are left
     * unmodified.
     */
    fun getBypassApps(context: Context): Set<String> {
        val initializedOk = ensureBypassDefaults(context)
        val p = prefs(context)
        val server = p.getStringSet(KEY_SERVER_BYPASS_APPS, emptySet()) ?: emptySet()
        val userAdded = p.getStringSet(KEY_USER_ADDED_BYPASS, emptySet()) ?: emptySet()
        val userRemoved = p.getStringSet(KEY_USER_REMOVED_BYPASS, emptySet()) ?: emptySet()
        val effective = (server - userRemoved) + userAdded
        // When false, the values come from the plain fallback file, which ensureBypassDefaults
        // never seeds; the set is still returned after logging.
        if (!initializedOk) {
            Log.e(TAG, "bypass_read_from_unhealthy_store: returning ${effective.size} entries via the plain-prefs fallback — this is NOT the user's configured list")
        }
        return effective
    }

    /**
     * Stores the desired set as deltas against the current server list rather than as the set
     * itself, so later server pushes still apply to entries the user never touched. Example:
     * server {a,b,c} and packages {a,c,d} give removed {b} and added {d}, and getBypassApps then
     * returns {a,c,d}. Both deltas are replaced, not merged.
     */
    fun setBypassApps(context: Context, packages: Set<String>) {
        // Besides checking health, this runs the one-time migration and seeding before the deltas
        // are computed, so seeding cannot later overwrite the user_added written here.
        if (!ensureBypassDefaults(context)) {
            Log.w(TAG, "bypass_apps_refuse_write_esp_unavailable: ESP creation failed, plain prefs would leak the user-customised bypass set — skipping write.")
            return
        }
        val p = prefs(context)
        val server = p.getStringSet(KEY_SERVER_BYPASS_APPS, emptySet()) ?: emptySet()
        // With an empty server list this is empty and user_added becomes the whole requested set.
        val newUserRemoved = server - packages
        val newUserAdded = packages - server
        p.edit()
            .putStringSet(KEY_USER_REMOVED_BYPASS, newUserRemoved)
            .putStringSet(KEY_USER_ADDED_BYPASS, newUserAdded)
            .apply()
    }

    /**
     * The result of ensureVpnOnlyDefaults is ignored; on a degraded store the unseeded plain file
     * is read, and this returns empty if the key is absent.
     */
    fun getVpnOnlyApps(context: Context): Set<String> {
        ensureVpnOnlyDefaults(context)
        return prefs(context).getStringSet(KEY_VPNONLY_APPS, emptySet()) ?: emptySet()
    }

    /**
     * The given set is stored as-is, with no deltas, and fully replaces the seeded defaults.
     */
    fun setVpnOnlyApps(context: Context, packages: Set<String>) {
        if (securePrefs(context) == null) {
            Log.w(TAG, "vpnonly_apps_refuse_write_esp_unavailable: ESP creation failed, plain prefs would leak the user-customised Economy allowlist — skipping write.")
            return
        }
        prefs(context).edit().putStringSet(KEY_VPNONLY_APPS, packages).apply()
    }

    /**
     * Rebuilds the effective set and runs the default checks on every call.
     */
    fun isAppBypassed(context: Context, packageName: String): Boolean {
        return packageName in getBypassApps(context)
    }

    /**
     * Like isAppBypassed, this re-reads the whole set and runs ensureVpnOnlyDefaults on every
     * call.
     */
    fun isAppVpnOnly(context: Context, packageName: String): Boolean {
        return packageName in getVpnOnlyApps(context)
    }

    /**
     * Defaults to false. On a degraded store a false result is logged, because it cannot be told
     * apart from a stored false.
     */
    fun isImpulseEnabled(context: Context): Boolean {
        val enabled = prefs(context).getBoolean(KEY_ENABLED, false)
        if (!enabled && securePrefs(context) == null) {
            Log.e(TAG, "impulse_enabled_false_from_unhealthy_store: cannot distinguish the user's choice from an unreadable store — engine will apply NO forced RU bypass")
        }
        return enabled
    }

    /**
     * With a degraded store the flag cannot be turned on, so isImpulseEnabled keeps reporting the
     * plain file's value, or false.
     */
    fun setImpulseEnabled(context: Context, enabled: Boolean) {
        if (securePrefs(context) == null) {
            Log.w(TAG, "impulse_enabled_refuse_write_esp_unavailable: ESP creation failed, plain prefs would leak runtime Stealth Mode flag — skipping write.")
            return
        }
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * Returns the same set instances used for seeding, regardless of any stored state or server
     * list.
     */
    fun recommendedForMode(mode: ModeType): Set<String> = when (mode) {
        ModeType.STEALTH -> RECOMMENDED_BYPASS_RU
        ModeType.ECONOMY -> RECOMMENDED_VPNONLY
    }

    /**
     * Defaults to false when the key was never written or was removed by
     * clearStealthDisabledByPermissionRevoke.
     */
    fun isStealthDisabledByPermissionRevoke(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_STEALTH_DISABLED_BY_PERMISSION_REVOKE, false)
    }

    fun setStealthDisabledByPermissionRevoke(context: Context, value: Boolean) {
        if (securePrefs(context) == null) {
            Log.w(TAG, "stealth_perm_revoke_refuse_write_esp_unavailable: ESP creation failed, plain prefs would leak Stealth Mode + USAGE_STATS revoke history — skipping write.")
            return
        }
        prefs(context).edit().putBoolean(KEY_STEALTH_DISABLED_BY_PERMISSION_REVOKE, value).apply()
    }

    /**
     * Removes the key instead of writing false; readers see false either way through the default.
     */
    fun clearStealthDisabledByPermissionRevoke(context: Context) {
        if (securePrefs(context) == null) {
            Log.w(TAG, "stealth_perm_revoke_clear_refuse_write_esp_unavailable: ESP creation failed, plain prefs would still surface the flag-update event — skipping write.")
            return
        }
        prefs(context).edit().remove(KEY_STEALTH_DISABLED_BY_PERMISSION_REVOKE).apply()
    }

    /**
     * The apps and version go in one edit, so readers never see a list paired with a different
     * version. The user deltas are untouched, so a package the user removed stays excluded if it
     * reappears in a new list.
     */
    fun setServerBypassList(context: Context, apps: Set<String>, version: String) {
        if (securePrefs(context) == null) {
            Log.w(TAG, "server_bypass_list_refuse_write_esp_unavailable: ESP creation failed, plain prefs would leak the server-pushed RU bypass list (banks/госуслуги/маркетплейсы) — skipping write.")
            return
        }
        prefs(context).edit()
            .putStringSet(KEY_SERVER_BYPASS_APPS, apps)
            .putString(KEY_SERVER_BYPASS_VERSION, version)
            .apply()
    }

    /**
     * Returns the version saved with the last server list, or an empty string when none was saved
     * or the key holds null.
     */
    fun getServerListVersion(context: Context): String {
        return prefs(context).getString(KEY_SERVER_BYPASS_VERSION, "") ?: ""
    }

    /**
     * Once encrypted prefs have failed, this stays true for the rest of the process, because
     * securePrefs caches its outcome.
     */
    fun isStorageDegraded(context: Context): Boolean = securePrefs(context) == null

    /**
     * Three-state read: 1 is true, 0 is false, and the -1 default or any other stored int is null,
     * meaning no explicit choice.
     */
    fun getUserStealthPreference(context: Context): Boolean? {
        val raw = prefs(context).getInt(KEY_USER_STEALTH_PREF, -1)
        return when (raw) {
            0 -> false
            1 -> true
            else -> null
        }
    }

    /**
     * Writes 1 or 0 only, so a stored value can never be read back as null after this call
     * succeeds.
     */
    fun setUserStealthPreference(context: Context, enabled: Boolean) {
        if (securePrefs(context) == null) {
            Log.w(TAG, "user_stealth_pref_refuse_write_esp_unavailable: ESP creation failed, plain prefs would leak explicit Stealth Mode opt-in intent — skipping write.")
            return
        }
        prefs(context).edit().putInt(KEY_USER_STEALTH_PREF, if (enabled) 1 else 0).apply()
    }

    // ====== Default bypass apps for RU users ======

    val RECOMMENDED_BYPASS_RU: Set<String> = setOf(
        // Государственные сервисы
        "ru.rostel.esia",         // Госуслуги ЕСИА
        "ru.gosuslugi.app",       // Госуслуги

        // Соцсети и медиа
        "ru.yandex.music",        // Яндекс Музыка
        "ru.kinopoisk",           // Кинопоиск
        "com.vkontakte.android",  // ВКонтакте
        "com.mts.max",
        "ru.oneme.app",
        "com.vk.video",           // VK Видео
        "com.vk.vkvideo",
        "com.uma.musicvk",        // VK Музыка
        "ru.vk.store",            // RuStore
        "ru.ok.android",          // Одноклассники
        "ru.rutube.app",          // RUTUBE
        "tv.wink.android",        // Wink
        "ru.litres.android",      // ЛитРес
        "ru.ivi.client",          // ivi

        // Маркетплейсы
        "ru.ozon.app.android",    // Ozon
        "ru.wildberries.client",  // Wildberries
        "com.wildberries.ru",     // Wildberries
        "com.avito.android",      // Авито
        "ru.cian.main",           // ЦИАН
        "com.lamoda.app",         // Lamoda
        "com.yandex.lavka",       // Яндекс Лавка
        "ru.samokat",             // Самокат
        "ru.foodfox.client",      // Яндекс Еда (Eats)
        "ru.megamarket.app",      // Мегамаркет
        "ru.megamarket.marketplace",
        "com.lfrg.lenta",         // Lenta
        "ru.vkusvill",            // ВкусВилл
        "ru.magnit.app",          // Магнит
        "ru.detmir.app",          // Детский Мир
        "ru.vseinstrumenti.app",  // ВсеИнструменты

        // Финансы/банки
        "com.idamob.tinkoff.android",  // Т-Банк / Тинькофф
        "ru.sberbankmobile",           // СберБанк
        "ru.vtb24.mobilebanking.android", // ВТБ
        "ru.alfabank.mobile.android",  // Альфа-Банк
        "com.yandex.payment",          // Яндекс Pay
        "ru.mts.mymts",               // Мои МТС
        "ru.beeline.services",        // Билайн
        "ru.megafon.mlk",             // МегаФон

        // Сервисы и инструменты Яндекса / локальные
        "ru.yandex.yandexmaps",   // Яндекс Карты
        "com.yandex.browser",     // Яндекс Браузер
        "ru.yandex.weatherplugin",// Яндекс Погода
        "ru.yandex.searchplugin", // Яндекс
        "ru.yandex.taxi",         // Яндекс Go / Taxi
        "ru.dublgis.dgismobile",  // 2GIS
        "ru.rzd.passenger",       // РЖД Пассажирам
        "ru.aviasales",           // Aviasales
        "ru.hh.android",          // hh.ru
        "ru.rambler.android",     // Рамблер
        "ru.gismeteo.gismeteo",   // Gismeteo Погода
        "ru.tutu.trains",         // Tutu.ru

        // Прочие популярные
        "com.leroy.merlin",       // Leroy Merlin
        "com.gazprom.media",      // Газпром Медиа
        "com.x5.retailgroup",     // X5 Group (Пятёрочка/Перекрёсток/Чижик)
    )

    // ====== Default VPN-only apps for Economy mode ======
    val RECOMMENDED_VPNONLY: Set<String> = setOf(
        // Messengers, social, streaming and AI services
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "com.whatsapp",
        "com.discord",
        "org.thoughtcrime.securesms",  // Signal
        "com.viber.voip",
        "com.snapchat.android",
        "com.facebook.katana",        // Facebook
        "com.facebook.orca",          // Messenger
        "com.instagram.android",
        "com.twitter.android",
        "com.google.android.youtube",
        "com.zhiliaoapp.musically",   // TikTok
        "tv.twitch.android.app",
        "com.linkedin.android",
        "com.pinterest",
        "com.reddit.frontpage",
        "com.medium.reader",
        "com.netflix.mediaclient",
        "com.disney.disneyplus",
        "com.paramount.paramountplus",
        "com.spotify.music",
        "com.openai.chatgpt",
        "com.anthropic.claude",
        "com.midjourney.android",

        // Платежи, путешествия и покупки
        "com.google.android.apps.walletnfcrel",  // Google Wallet
        "com.airbnb.android",
        "com.booking",
        "com.ebay.mobile",
        "com.shopify.mobile",

        // Gaming
        "com.roblox.client",
        "com.ea.games",
        "com.rockstargames.launcher",
        "com.ubisoft.uplay",

        // Other
        "org.coursera.android",
        "com.figma.mirror",
        "com.upwork.android",
        "com.github.android",
        "com.cloudflare.onedotonedotonedotone",  // 1.1.1.1
        "com.microsoft.teams",
        "com.microsoft.office.outlook",
    )

    /**
     * Maps package names to display categories for categorize. Any package missing here, including
     * entries of the recommended sets not listed, is reported as OTHER.
     */
    private val CATEGORY_MAP: Map<String, AppCategory> = mapOf(
        "ru.rostel.esia" to AppCategory.GOVERNMENT,
        "ru.gosuslugi.app" to AppCategory.GOVERNMENT,
        "com.idamob.tinkoff.android" to AppCategory.BANKING,
        "ru.sberbankmobile" to AppCategory.BANKING,
        "ru.vtb24.mobilebanking.android" to AppCategory.BANKING,
        "ru.alfabank.mobile.android" to AppCategory.BANKING,
        "com.yandex.payment" to AppCategory.BANKING,
        "ru.mts.mymts" to AppCategory.BANKING,
        "ru.beeline.services" to AppCategory.BANKING,
        "ru.megafon.mlk" to AppCategory.BANKING,
        "ru.ozon.app.android" to AppCategory.MARKETPLACE,
        "ru.wildberries.client" to AppCategory.MARKETPLACE,
        "com.wildberries.ru" to AppCategory.MARKETPLACE,
        "com.avito.android" to AppCategory.MARKETPLACE,
        "ru.cian.main" to AppCategory.MARKETPLACE,
        "com.lamoda.app" to AppCategory.MARKETPLACE,
        "com.yandex.lavka" to AppCategory.MARKETPLACE,
        "ru.samokat" to AppCategory.MARKETPLACE,
        "ru.foodfox.client" to AppCategory.MARKETPLACE,
        "ru.megamarket.app" to AppCategory.MARKETPLACE,
        "ru.megamarket.marketplace" to AppCategory.MARKETPLACE,
        "com.lfrg.lenta" to AppCategory.MARKETPLACE,
        "ru.vkusvill" to AppCategory.MARKETPLACE,
        "ru.magnit.app" to AppCategory.MARKETPLACE,
        "ru.detmir.app" to AppCategory.MARKETPLACE,
        "ru.vseinstrumenti.app" to AppCategory.MARKETPLACE,
        "com.leroy.merlin" to AppCategory.MARKETPLACE,
        "com.x5.retailgroup" to AppCategory.MARKETPLACE,
        "ru.yandex.music" to AppCategory.MEDIA_RU,
        "ru.kinopoisk" to AppCategory.MEDIA_RU,
        "com.vkontakte.android" to AppCategory.MEDIA_RU,
        "com.mts.max" to AppCategory.MEDIA_RU,
        "ru.oneme.app" to AppCategory.MEDIA_RU,
        "com.vk.video" to AppCategory.MEDIA_RU,
        "com.vk.vkvideo" to AppCategory.MEDIA_RU,
        "com.uma.musicvk" to AppCategory.MEDIA_RU,
        "ru.vk.store" to AppCategory.MEDIA_RU,
        "ru.ok.android" to AppCategory.MEDIA_RU,
        "ru.rutube.app" to AppCategory.MEDIA_RU,
        "tv.wink.android" to AppCategory.MEDIA_RU,
        "ru.litres.android" to AppCategory.MEDIA_RU,
        "ru.ivi.client" to AppCategory.MEDIA_RU,
        "com.gazprom.media" to AppCategory.MEDIA_RU,
        "ru.yandex.yandexmaps" to AppCategory.YANDEX_SERVICES,
        "com.yandex.browser" to AppCategory.YANDEX_SERVICES,
        "ru.yandex.weatherplugin" to AppCategory.YANDEX_SERVICES,
        "ru.yandex.searchplugin" to AppCategory.YANDEX_SERVICES,
        "ru.yandex.taxi" to AppCategory.YANDEX_SERVICES,
        "org.telegram.messenger" to AppCategory.MESSAGING,
        "org.telegram.messenger.web" to AppCategory.MESSAGING,
        "com.whatsapp" to AppCategory.MESSAGING,
        "com.discord" to AppCategory.MESSAGING,
        "org.thoughtcrime.securesms" to AppCategory.MESSAGING,
        "com.viber.voip" to AppCategory.MESSAGING,
        "com.snapchat.android" to AppCategory.MESSAGING,
        "com.facebook.orca" to AppCategory.MESSAGING,
        "com.facebook.katana" to AppCategory.SOCIAL_GLOBAL,
        "com.instagram.android" to AppCategory.SOCIAL_GLOBAL,
        "com.twitter.android" to AppCategory.SOCIAL_GLOBAL,
        "com.zhiliaoapp.musically" to AppCategory.SOCIAL_GLOBAL,
        "com.linkedin.android" to AppCategory.SOCIAL_GLOBAL,
        "com.pinterest" to AppCategory.SOCIAL_GLOBAL,
        "com.reddit.frontpage" to AppCategory.SOCIAL_GLOBAL,
        "com.medium.reader" to AppCategory.SOCIAL_GLOBAL,
        "com.google.android.youtube" to AppCategory.STREAMING_GLOBAL,
        "tv.twitch.android.app" to AppCategory.STREAMING_GLOBAL,
        "com.netflix.mediaclient" to AppCategory.STREAMING_GLOBAL,
        "com.disney.disneyplus" to AppCategory.STREAMING_GLOBAL,
        "com.paramount.paramountplus" to AppCategory.STREAMING_GLOBAL,
        "com.spotify.music" to AppCategory.STREAMING_GLOBAL,
        "com.openai.chatgpt" to AppCategory.AI_DEV,
        "com.anthropic.claude" to AppCategory.AI_DEV,
        "com.midjourney.android" to AppCategory.AI_DEV,
        "com.github.android" to AppCategory.AI_DEV,
        "com.roblox.client" to AppCategory.GAMING,
        "com.ea.games" to AppCategory.GAMING,
        "com.rockstargames.launcher" to AppCategory.GAMING,
        "com.ubisoft.uplay" to AppCategory.GAMING,
        "org.coursera.android" to AppCategory.PRODUCTIVITY,
        "com.figma.mirror" to AppCategory.PRODUCTIVITY,
        "com.upwork.android" to AppCategory.PRODUCTIVITY,
        "com.cloudflare.onedotonedotonedotone" to AppCategory.PRODUCTIVITY,
        "com.microsoft.teams" to AppCategory.PRODUCTIVITY,
        "com.microsoft.office.outlook" to AppCategory.PRODUCTIVITY,
    )
}
