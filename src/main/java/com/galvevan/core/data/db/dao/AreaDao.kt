/*
 * Reads and writes areas; all lists the most recently updated first, and upsert overwrites an area
 * with the same primary key. byName compares through lower() on both sides, so case is ignored for
 * ASCII letters, and LIMIT 1 returns a single row even when several names differ only in case.
 */
package com.galvevan.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvevan.core.data.db.entity.AreaEntity

@Dao
interface AreaDao {
    @Query("SELECT * FROM areas ORDER BY updatedAt DESC")
    suspend fun all(): List<AreaEntity>

    @Query("SELECT * FROM areas WHERE id = :id")
    suspend fun byId(id: String): AreaEntity?

    @Query("SELECT * FROM areas WHERE lower(name) = lower(:name) LIMIT 1")
    suspend fun byName(name: String): AreaEntity?

    @Query("SELECT COUNT(*) FROM areas")
    suspend fun count(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(area: AreaEntity)
}
