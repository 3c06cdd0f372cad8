package com.galvevan.core.data.sync

import com.galvevan.core.common.Outcome

/** Push an NTRIP config via the sync client. */
internal suspend fun pushNtripConfig(
    client: SyncClient,
    dto: NtripConfigDto,
): Outcome<Unit> = client.pushNtripConfig(dto)
