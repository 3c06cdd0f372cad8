/*
 * Holds one optional recording config, where null is what RecordingController saves after
 * disabling recording.
 */
package com.galvevan.core.device

import com.galvevan.core.rtk.record.RecorderConfig

/**
 * Persists the chosen recording config so it can be re-applied at the next session start.
 */
interface RecordingSettingsStore {
    fun load(): RecorderConfig?
    fun save(config: RecorderConfig?)
}
