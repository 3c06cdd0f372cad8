/*
 * Keeps anchor records, readable per area or across all areas, always newest createdAt first.
 * upsert and insertAll overwrite a row whose primary key already exists, and count covers the
 * whole table regardless of area.
 */
package com.galvevan.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvevan.core.data.db.entity.AnchorRecordEntity

@Dao
interface AnchorRecordDao {
    @Query("SELECT * FROM anchor_records WHERE areaId = :areaId ORDER BY createdAt DESC")
    suspend fun byArea(areaId: String): List<AnchorRecordEntity>
    @Query("SELECT * FROM anchor_records ORDER BY createdAt DESC")
    suspend fun all(): List<AnchorRecordEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(record: AnchorRecordEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertAll(records: List<AnchorRecordEntity>)
    @Query("SELECT COUNT(*) FROM anchor_records") suspend fun count(): Int
}
