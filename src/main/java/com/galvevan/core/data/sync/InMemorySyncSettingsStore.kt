/*
 * Keeps the sync config and last sync time only in memory, so both are lost with the instance, and
 * clear() resets both together.
 */
package com.galvevan.core.data.sync

class InMemorySyncSettingsStore : SyncSettingsStore {
    private var config: SyncConfig? = null
    private var lastSyncAt: Long? = null

    override fun save(baseUrl: String, token: String) {
        // A null result from toConfigOrNull still overwrites any earlier config.
        config = toConfigOrNull(baseUrl, token)
    }

    override fun load(): SyncConfig? = config

    override fun clear() {
        config = null
        lastSyncAt = null
    }

    override fun loadLastSyncAt(): Long? = lastSyncAt

    override fun saveLastSyncAt(epochMs: Long) {
        lastSyncAt = epochMs
    }
}
