package com.galvevan.feature.inspection

import com.galvevan.core.data.sync.SyncConfig

// 占位：同步单元计数始终为 0。
private val ZeroSyncCount: suspend (SyncConfig) -> Int = { 0 }
