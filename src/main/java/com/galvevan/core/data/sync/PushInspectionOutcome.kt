package com.galvevan.core.data.sync

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.SyncOutboxItem

/** Delegate the inspection push to the sync client. */
internal suspend fun pushInspectionOutcome(
    client: SyncClient,
    item: SyncOutboxItem,
): Outcome<SyncResult> = client.pushInspections(item.payload)
