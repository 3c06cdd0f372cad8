/*
 * Persists sync settings; an implementation without last-sync storage loads null and ignores
 * saves.
 */
package com.galvevan.core.data.sync

interface SyncSettingsStore {
    fun load(): SyncConfig
    fun save(baseUrl: String, token: String)
    fun clear()
    fun loadLastSyncAt(): Long? = null
    fun saveLastSyncAt(epochMs: Long) {}
}
