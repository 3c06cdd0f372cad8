package com.galvevan.core.data.sync

/** 同步冲突的一条只读展示行。 */
data class SyncConflictRow(
    val entity: String,
    val name: String,
    val area: String?,
    val reason: String,               // base_revision_stale | base_revision_ahead | 其它
    val serverRevision: Int,
    val incomingRevision: Int,
    val incomingBaseRevision: Int,
) {
    /** 原因文案：已知原因给中文说明，其它原样显示，空则显示「冲突」。 */
    val reasonText: String
        get() = when (reason) {
            "base_revision_stale" -> "服务器已更新（两边都动过），已保留双方版本"
            "base_revision_ahead" -> "本地基线超前服务器，按冲突保守处理"
            else -> reason.ifEmpty { "冲突" }
        }
}
