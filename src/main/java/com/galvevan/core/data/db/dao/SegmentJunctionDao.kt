/*
 * Keeps junctions that attach to a host segment, readable globally, per area or per host. Whole
 * rows are written with replace-on-conflict. updateSyncBaseRevision changes only the sync baseline
 * and returns the number of rows it touched, 0 for an unknown id.
 */
package com.galvevan.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvevan.core.data.db.entity.SegmentJunctionEntity

@Dao
interface SegmentJunctionDao {

    @Query("SELECT * FROM segment_junctions ORDER BY createdAt DESC")
    suspend fun all(): List<SegmentJunctionEntity>

    @Query("SELECT * FROM segment_junctions WHERE id = :id")
    suspend fun byId(id: String): SegmentJunctionEntity?

    @Query("SELECT * FROM segment_junctions WHERE areaId = :areaId ORDER BY createdAt DESC")
    suspend fun listOfArea(areaId: String): List<SegmentJunctionEntity>

    /**
     * There is no ORDER BY here, so the order of junctions on one host is whatever SQLite yields;
     * callers that need a sequence must sort.
     */
    @Query("SELECT * FROM segment_junctions WHERE hostSegmentId = :hostSegmentId")
    suspend fun listOfHost(hostSegmentId: String): List<SegmentJunctionEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(junction: SegmentJunctionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(junctions: List<SegmentJunctionEntity>)

    /**
     * A missing id deletes nothing and raises no error.
     */
    @Query("DELETE FROM segment_junctions WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("UPDATE segment_junctions SET syncBaseRevision = :syncBaseRevision WHERE id = :id")
    suspend fun updateSyncBaseRevision(id: String, syncBaseRevision: Int): Int

    @Query("SELECT COUNT(*) FROM segment_junctions")
    suspend fun count(): Int
}
