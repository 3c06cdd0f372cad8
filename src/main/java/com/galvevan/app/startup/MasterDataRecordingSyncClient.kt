/*
 * Wraps another SyncClient so every call passes straight through, except that a successful
 * master-data pull also hands its payload string to onPulled before returning.
 */
package com.galvevan.app.startup

import com.galvevan.core.common.Outcome
import com.galvevan.core.data.sync.NtripConfigDto
import com.galvevan.core.data.sync.SyncClient
import com.galvevan.core.data.sync.SyncResult

/**
 * Observes successful master-data pulls and forwards everything else to the delegate.
 */
class MasterDataRecordingSyncClient(
    private val delegate: SyncClient,
    private val onPulled: (String) -> Unit,
) : SyncClient {
    override suspend fun pushInspections(exportJson: String): Outcome<SyncResult> = delegate.pushInspections(exportJson)

    override suspend fun pushModelingChanges(documentJson: String): Outcome<SyncResult> = delegate.pushModelingChanges(documentJson)

    override suspend fun pullMasterData(): Outcome<String> {
        val outcome = delegate.pullMasterData()
        // Failed pulls skip the callback, and the same outcome object is returned unchanged in
        // both cases.
        if (outcome is Outcome.Ok) {
            onPulled(outcome.value)
        }
        return outcome
    }

    override suspend fun pullNtripConfig(): Outcome<NtripConfigDto?> = delegate.pullNtripConfig()

    override suspend fun pushNtripConfig(config: NtripConfigDto): Outcome<Unit> = delegate.pushNtripConfig(config)
}
