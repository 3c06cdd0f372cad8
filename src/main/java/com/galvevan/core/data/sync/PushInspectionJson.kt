package com.galvevan.core.data.sync

import com.galvevan.core.common.Outcome

/** Push inspection JSON via the sync client. */
internal suspend fun pushInspectionJson(
    client: SyncClient,
    inspectionJson: String,
): Outcome<SyncResult> = client.pushInspections(inspectionJson)
