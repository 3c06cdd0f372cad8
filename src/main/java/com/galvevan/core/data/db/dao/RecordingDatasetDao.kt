/*
 * Saves recording datasets and lists them with the most recent createdAt first. byId returns null
 * for unknown ids, and both inserts replace a row with an existing primary key, so saving a
 * dataset again overwrites its earlier row.
 */
package com.galvevan.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvevan.core.data.db.entity.RecordingDatasetEntity

@Dao
interface RecordingDatasetDao {
    @Query("SELECT * FROM recording_datasets ORDER BY createdAt DESC")
    suspend fun all(): List<RecordingDatasetEntity>
    @Query("SELECT * FROM recording_datasets WHERE id = :id") suspend fun byId(id: String): RecordingDatasetEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(dataset: RecordingDatasetEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertAll(datasets: List<RecordingDatasetEntity>)
    @Query("SELECT COUNT(*) FROM recording_datasets") suspend fun count(): Int
}
