package com.galvevan.core.data.sync

import kotlinx.serialization.Serializable

/** CORS: NTRIP 配置拉取响应。 */
@Serializable
data class NtripConfigResponse(
    val ok: Boolean = true,
    val config: NtripConfigDto? = null,
    val revision: Int = 0,
)
