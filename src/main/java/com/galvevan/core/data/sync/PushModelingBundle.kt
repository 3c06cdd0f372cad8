package com.galvevan.core.data.sync

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.usecase.ModelingSyncBundle

/** Push a modeling bundle via the sync client. */
internal suspend fun pushModelingBundle(
    client: SyncClient,
    bundle: ModelingSyncBundle,
): Outcome<SyncResult> = client.pushModelingChanges(bundle.json)
