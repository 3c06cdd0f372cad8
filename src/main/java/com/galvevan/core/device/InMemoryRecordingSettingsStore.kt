/*
 * Keeps one recorder config in a field for the object's lifetime; save replaces it, even with
 * null, and load returns it.
 */
package com.galvevan.core.device

import com.galvevan.core.rtk.record.RecorderConfig

/** Volatile [RecordingSettingsStore] held in memory. */
class InMemoryRecordingSettingsStore(
    initial: RecorderConfig? = null,
) : RecordingSettingsStore {
    private var config: RecorderConfig? = initial

    override fun load(): RecorderConfig? = config

    override fun save(config: RecorderConfig?) {
        this.config = config
    }
}
