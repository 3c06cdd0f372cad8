package com.galvevan.feature.inspection

import com.galvevan.core.data.sync.NtripConfigDto

// 占位：忽略传入的 NTRIP 配置。
private val NtripConfigNoop: suspend (NtripConfigDto) -> Unit = { }
