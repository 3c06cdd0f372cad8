/*
 * Caches a catalogue of standards written in bulk with replace-on-conflict. list and search both
 * sort by id, and get returns null for an unknown id.
 */
package com.galvevan.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvevan.core.data.db.entity.StandardEntity

@Dao
interface StandardDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<StandardEntity>)

    @Query("SELECT * FROM standards ORDER BY id")
    suspend fun list(): List<StandardEntity>

    @Query("SELECT * FROM standards WHERE id = :id")
    suspend fun get(id: String): StandardEntity?

    @Query(
        "SELECT * FROM standards " +
            "WHERE id LIKE :query OR title LIKE :query OR tags LIKE :query OR category LIKE :query " +
            "ORDER BY id",
    )
    /**
     * The query string goes to LIKE verbatim, so callers add % wildcards themselves: "pipe" alone
     * matches only fields equal to it, while "%pipe%" matches substrings. SQLite LIKE ignores case
     * for ASCII letters.
     */
    suspend fun search(query: String): List<StandardEntity>

    @Query("SELECT COUNT(*) FROM standards")
    suspend fun count(): Int
}
