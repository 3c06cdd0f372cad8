/*
 * Maps sync outbox records between the Room entity and the domain item, copying the same six
 * fields each way so a round trip leaves them unchanged.
 */
@file:JvmName("RoomSyncRepositoryKt")

package com.galvevan.core.data

import com.galvevan.core.data.db.entity.SyncOutboxEntity
import com.galvevan.core.domain.contract.SyncOutboxItem

/** Mapeo desde el modelo de persistencia al contrato de dominio. */
fun SyncOutboxEntity.toDomain(): SyncOutboxItem {
    return SyncOutboxItem(
        id = id,
        operation = operation,
        payload = payload,
        state = state,
        retryCount = retryCount,
        nextAttemptAt = nextAttemptAt,
    )
}

/** Conversión desde el contrato de dominio al modelo Room. */
fun SyncOutboxItem.toEntity(): SyncOutboxEntity {
    // Both mappers copy identical fields, so a field added to one type must be added to both.
    return SyncOutboxEntity(
        id = id,
        operation = operation,
        payload = payload,
        state = state,
        retryCount = retryCount,
        nextAttemptAt = nextAttemptAt,
    )
}
