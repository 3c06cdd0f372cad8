package com.galvevan.feature.inspection

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.data.sync.SyncConfig
import com.galvevan.core.data.sync.SyncPhase

// 占位：一键同步尚未接线，始终返回 NotImplemented 失败。
private val UnimplementedSync: suspend (SyncConfig, (SyncPhase) -> Unit) -> Outcome.Failure =
    { _, _ ->
        Outcome.Failure(FailureReason("NotImplemented", "未接线一键同步"))
    }
