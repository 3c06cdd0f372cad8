/*
 * Stores and reads alignment records grouped by area id, newest createdAt first. Both writes
 * replace any row that shares the primary key, so upsert and insertAll overwrite an existing id
 * instead of failing.
 */
package com.galvevan.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvevan.core.data.db.entity.AlignmentRecordEntity

@Dao
interface AlignmentRecordDao {
    @Query("SELECT * FROM alignment_records WHERE areaId = :areaId ORDER BY createdAt DESC")
    suspend fun byArea(areaId: String): List<AlignmentRecordEntity>
    /**
     * Uses the same ordering as byArea with LIMIT 1, so it returns the first element byArea would
     * give, or null when the area has no records.
     */
    @Query("SELECT * FROM alignment_records WHERE areaId = :areaId ORDER BY createdAt DESC LIMIT 1")
    suspend fun latestForArea(areaId: String): AlignmentRecordEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(record: AlignmentRecordEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertAll(records: List<AlignmentRecordEntity>)
    @Query("SELECT COUNT(*) FROM alignment_records") suspend fun count(): Int
}
