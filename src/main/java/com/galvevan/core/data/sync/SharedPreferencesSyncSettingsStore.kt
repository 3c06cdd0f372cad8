/*
 * Keeps the sync server address, the token and the last sync time together in one private
 * SharedPreferences file. load turns the stored strings back into a SyncConfig through
 * toConfigOrNull. clear removes every key in the file, so it also drops the last sync time.
 */
package com.galvevan.core.data.sync

import android.content.Context
import android.content.SharedPreferences

/**
 * 基于 [SharedPreferences] 的 [SyncSettingsStore]。
 *
 * last_sync_at 与 base_url/token 共用 `sync_settings` 这一个 prefs 文件。
 */
class SharedPreferencesSyncSettingsStore(
    context: Context,
) : SyncSettingsStore {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Both values are trimmed before storing. apply updates the in-memory copy at once and writes
     * to disk in the background.
     */
    override fun save(baseUrl: String, token: String) {
        prefs.edit()
            .putString(KEY_BASE_URL, baseUrl.trim())
            .putString(KEY_TOKEN, token.trim())
            .apply()
    }

    /**
     * Missing keys become empty strings before toConfigOrNull sees them.
     */
    override fun load(): SyncConfig? = toConfigOrNull(
        baseUrl = prefs.getString(KEY_BASE_URL, null).orEmpty(),
        token = prefs.getString(KEY_TOKEN, null).orEmpty(),
    )

    override fun clear() {
        prefs.edit().clear().apply()
    }

    override fun loadLastSyncAt(): Long? {
        // -1 marks an absent value. Any negative stored value also reads as null: -5 gives null,
        // while 0 gives 0.
        val v = prefs.getLong(KEY_LAST_SYNC_AT, -1L)
        return if (v < 0L) null else v
    }

    override fun saveLastSyncAt(epochMs: Long) {
        prefs.edit().putLong(KEY_LAST_SYNC_AT, epochMs).apply()
    }

    private companion object {
        const val PREFS_NAME = "sync_settings"
        const val KEY_BASE_URL = "base_url"
        const val KEY_TOKEN = "token"
        const val KEY_LAST_SYNC_AT = "last_sync_at"
    }
}
