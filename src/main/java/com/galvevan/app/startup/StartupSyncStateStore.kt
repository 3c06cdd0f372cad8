/*
 * Declares load and save for one content hash string, where loading may yield null.
 */
package com.galvevan.app.startup

/** Stores the content hash used by startup sync. */
interface StartupSyncStateStore {
    fun loadContentHash(): String?

    fun saveContentHash(hash: String)
}
