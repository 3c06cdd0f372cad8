/*
 * Holds geometry change records with a syncState text column that decides membership in the
 * pending set. pending and countPending select only rows whose state is exactly LOCAL, the state
 * a new record gets, and markState rewrites the state of chosen change ids, so later pending calls
 * skip those rows.
 */
package com.galvevan.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvevan.core.data.db.entity.GeometryChangeRecordEntity

/** 管线修改轨迹访问 — 只追加。 */
@Dao
interface ChangeLogDao {

    /** 追加一条不可变修改记录；主键重复的写入被忽略（IGNORE）。 */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(record: GeometryChangeRecordEntity)

    /**
     * Sorted oldest first, so the list replays a segment's changes in the order they occurred,
     * unlike recent, which is newest first.
     */
    @Query("SELECT * FROM geometry_change_records WHERE segmentId = :segmentId ORDER BY appliedAt")
    suspend fun changesOf(segmentId: String): List<GeometryChangeRecordEntity>

    @Query("SELECT * FROM geometry_change_records ORDER BY appliedAt DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<GeometryChangeRecordEntity>

    @Query("SELECT * FROM geometry_change_records WHERE syncState = 'LOCAL'")
    suspend fun pending(): List<GeometryChangeRecordEntity>

    @Query("SELECT COUNT(*) FROM geometry_change_records WHERE syncState = 'LOCAL'")
    suspend fun countPending(): Int

    /**
     * Returns the number of rows changed; ids not in the table are skipped, so a result lower than
     * ids.size means some ids were not found.
     */
    @Query("UPDATE geometry_change_records SET syncState = :syncState WHERE id IN (:ids)")
    suspend fun markState(ids: List<String>, syncState: String): Int

    @Query("SELECT COUNT(*) FROM geometry_change_records")
    suspend fun count(): Int
}
