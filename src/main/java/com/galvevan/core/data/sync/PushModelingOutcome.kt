package com.galvevan.core.data.sync

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.SyncOutboxItem

/** Delegate the modeling push to the sync client. */
internal suspend fun pushModelingOutcome(
    client: SyncClient,
    item: SyncOutboxItem,
): Outcome<SyncResult> = client.pushModelingChanges(item.payload)
