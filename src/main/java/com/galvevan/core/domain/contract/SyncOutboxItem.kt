package com.galvevan.core.domain.contract

/** 同步出站项。 */
data class SyncOutboxItem(
    val id: String,
    val operation: String,
    val payload: String,
    val state: String,
    val retryCount: Int,
    val nextAttemptAt: Long,
)
