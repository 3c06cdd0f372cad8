package com.galvevan.core.data.sync

import com.galvevan.core.common.Outcome

/** Pull master data via the sync client. */
internal suspend fun pullMasterData(client: SyncClient): Outcome<String> = client.pullMasterData()
