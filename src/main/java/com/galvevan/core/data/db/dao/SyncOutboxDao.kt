/*
 * Keeps sync outbox entries whose state text moves among QUEUED, RETRYING, SYNCED and DEAD_LETTER.
 * Entries are read by exact state, by id, or through due for the push scheduler. The only writes
 * here are whole-row replaces keyed on the primary key.
 */
package com.galvevan.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvevan.core.data.db.entity.SyncOutboxEntity

@Dao
interface SyncOutboxDao {
    @Query("SELECT * FROM sync_outbox WHERE state = :state ORDER BY nextAttemptAt")
    suspend fun byState(state: String): List<SyncOutboxEntity>
    @Query("SELECT * FROM sync_outbox WHERE id = :id")
    suspend fun byId(id: String): SyncOutboxEntity?
    /**
     * 推送调度入口：投递就绪、按到期序、带上限。
     * 只取 QUEUED ∪ RETRYING(到期) —— DEAD_LETTER 绝不进入。
     */
    @Query(
        "SELECT * FROM sync_outbox WHERE state = 'QUEUED' " +
            "OR (state = 'RETRYING' AND (nextAttemptAt <= :now)) " +
            "ORDER BY nextAttemptAt LIMIT :limit"
    )
    /**
     * Example with now = 1000: a RETRYING row with nextAttemptAt 900 is returned, while one with
     * 1100 waits; QUEUED rows are returned regardless of nextAttemptAt. The earliest nextAttemptAt
     * goes first.
     */
    suspend fun due(now: Long, limit: Int): List<SyncOutboxEntity>
    /**
     * Counts every state other than SYNCED, so DEAD_LETTER entries and retries not yet due are
     * included, and the result can exceed what due returns.
     */
    @Query("SELECT COUNT(*) FROM sync_outbox WHERE state != 'SYNCED'") suspend fun countPending(): Int
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(entry: SyncOutboxEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertAll(entries: List<SyncOutboxEntity>)
    @Query("SELECT COUNT(*) FROM sync_outbox") suspend fun count(): Int
}
