/*
 * Sends recording changes to the session engine and saves a config to the settings store only
 * after the engine accepts it. The store therefore holds the last config the engine applied,
 * including null for disabled. restoreOnStart passes whatever the store loads back into the
 * engine, without saving again.
 */
package com.galvevan.core.device

import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.record.RecorderConfig
import com.galvevan.core.rtk.record.RecorderStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Toggles local raw recording on the receiver **and** persists the chosen config so it
 * can be restored on the next session start.
 * The [status] is the engine's live [RecorderStatus].
 */
class RecordingController internal constructor(
    private val engine: RtkSessionEngine,
    private val store: RecordingSettingsStore,
    scope: CoroutineScope,
) {
    /**
     * Eagerly shared and seeded with the engine's current recorder, so status.value is readable
     * before any collector subscribes.
     */
    val status: StateFlow<RecorderStatus> = engine.state
        .map { it.recorder }
        .stateIn(scope, SharingStarted.Eagerly, engine.state.value.recorder)

    suspend fun enable(config: RecorderConfig): Outcome<Unit> {
        val outcome = engine.updateRecording(config)
        // A failed update leaves the stored config untouched, so a later restore re-applies the
        // previous setting.
        if (outcome is Outcome.Ok) {
            store.save(config)
        }
        return outcome
    }

    suspend fun disable(): Outcome<Unit> {
        val outcome = engine.updateRecording(null)
        if (outcome is Outcome.Ok) {
            // Null is persisted as the disabled choice, so restoreOnStart can hand it straight
            // back to updateRecording.
            store.save(null)
        }
        return outcome
    }

    /** Re-apply the saved recording config at session start. */
    suspend fun restoreOnStart(): Outcome<Unit> = engine.updateRecording(store.load())
}
