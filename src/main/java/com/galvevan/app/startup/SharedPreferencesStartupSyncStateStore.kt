/*
 * Persists the startup sync content hash under one key in an app-private SharedPreferences file.
 */
package com.galvevan.app.startup

import android.content.Context

/** App-private startup sync state. */
class SharedPreferencesStartupSyncStateStore(context: Context) : StartupSyncStateStore {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A stored blank string is treated like a missing entry, so callers never receive a blank
     * hash.
     */
    override fun loadContentHash(): String? = prefs.getString(KEY_CONTENT_HASH, null)?.takeIf { it.isNotBlank() }

    override fun saveContentHash(hash: String) {
        prefs.edit().putString(KEY_CONTENT_HASH, hash).apply()
    }

    private companion object {
        const val PREFS_NAME = "startup_sync"
        const val KEY_CONTENT_HASH = "last_content_sha256"
    }
}
