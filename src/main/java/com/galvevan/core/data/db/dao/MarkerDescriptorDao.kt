/*
 * Registers marker descriptors, listed globally or per area with the latest createdAt first.
 * Writes overwrite rows with an equal primary key, and count spans all areas.
 */
package com.galvevan.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvevan.core.data.db.entity.MarkerDescriptorEntity

@Dao
interface MarkerDescriptorDao {
    @Query("SELECT * FROM marker_descriptors ORDER BY createdAt DESC")
    suspend fun all(): List<MarkerDescriptorEntity>
    @Query("SELECT * FROM marker_descriptors WHERE areaId = :areaId ORDER BY createdAt DESC")
    suspend fun byArea(areaId: String): List<MarkerDescriptorEntity>
    /**
     * An exact, case-sensitive match on the name column.
     * LIMIT 1 picks a single row if several share the value, and null means no match.
     */
    @Query("SELECT * FROM marker_descriptors WHERE name = :name LIMIT 1")
    suspend fun byName(name: String): MarkerDescriptorEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(descriptor: MarkerDescriptorEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertAll(descriptors: List<MarkerDescriptorEntity>)
    @Query("SELECT COUNT(*) FROM marker_descriptors") suspend fun count(): Int
}
