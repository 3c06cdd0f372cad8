package com.galvevan.core.data.sync

import kotlinx.serialization.Serializable

/**
 * 同步冲突：服务器与上传两边的版本信息。
 */
@Serializable
data class SyncConflict(
    val entity: String,
    val name: String,
    val area: String? = null,
    val serverRevision: Int = 0,
    val incomingRevision: Int = 0,
    val incomingBaseRevision: Int = 0,
    val reason: String = "",          // base_revision_stale | base_revision_ahead | 其它
)
