/*
 * Persists sync settings; load gives null while no valid config is stored. An implementation
 * without last-sync storage loads null and ignores saves.
 */
package com.galvevan.core.data.sync

interface SyncSettingsStore {
    fun load(): SyncConfig?
    fun save(baseUrl: String, token: String)
    fun clear()
    fun loadLastSyncAt(): Long? = null
    fun saveLastSyncAt(epochMs: Long) {}
}

/**
 * Turns a stored base URL and token back into a [SyncConfig]; null when the pair does not pass
 * [SyncConfig.validate] (for example a missing key read as an empty string).
 */
fun toConfigOrNull(baseUrl: String, token: String): SyncConfig? =
    SyncConfig(baseUrl = baseUrl, token = token).takeIf { it.validate() == null }
