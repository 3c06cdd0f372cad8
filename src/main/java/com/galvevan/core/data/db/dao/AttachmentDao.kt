/*
 * Attachments belong to an owner identified by the pair ownerType plus ownerId, so owner lookups
 * need both values. byOwner returns the newest capture first, byId returns null for unknown ids,
 * and both inserts overwrite rows with the same key.
 */
package com.galvevan.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvevan.core.data.db.entity.AttachmentEntity

@Dao
interface AttachmentDao {
    /**
     * The same ownerId can appear under several owner types; the ownerType filter keeps their
     * attachments apart.
     */
    @Query("SELECT * FROM attachments WHERE ownerType = :ownerType AND ownerId = :ownerId ORDER BY capturedAt DESC")
    suspend fun byOwner(ownerType: String, ownerId: String): List<AttachmentEntity>
    @Query("SELECT * FROM attachments WHERE id = :id")
    suspend fun byId(id: String): AttachmentEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(attachment: AttachmentEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(attachments: List<AttachmentEntity>)
    @Query("SELECT COUNT(*) FROM attachments")
    suspend fun count(): Int
}
