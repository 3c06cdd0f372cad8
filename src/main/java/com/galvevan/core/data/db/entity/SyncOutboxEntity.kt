/*
 * Immutable outbox entry holding an operation name, its payload text and a state string.
 */
package com.galvevan.core.data.db.entity

/**
 * retryCount starts at 0, but nextAttemptAt has no default and must be given on construction.
 */
data class SyncOutboxEntity(
    val id: String,
    val operation: String,
    val payload: String,
    val state: String,
    val retryCount: Int = 0,
    val nextAttemptAt: Long,
)
