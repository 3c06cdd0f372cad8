/*
 * Persists a three-level inspection hierarchy: tasks belong to an area, points reference a task
 * through inspectionTaskId, and defects reference a point through inspectionPointId. Each level is
 * written on its own with replace-on-conflict upserts, so a caller saving a defect must already
 * hold its point's id. Every list is newest createdAt first, and the three counters cover whole
 * tables without filtering by area or task.
 */
package com.galvevan.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvevan.core.data.db.entity.DefectRecordEntity
import com.galvevan.core.data.db.entity.InspectionPointEntity
import com.galvevan.core.data.db.entity.InspectionTaskEntity

@Dao
interface InspectionDao {
    @Query("SELECT * FROM inspection_tasks ORDER BY createdAt DESC")
    suspend fun allTasks(): List<InspectionTaskEntity>

    @Query("SELECT * FROM inspection_tasks WHERE areaId = :areaId ORDER BY createdAt DESC")
    suspend fun tasksOf(areaId: String): List<InspectionTaskEntity>

    /**
     * Only rows whose status is exactly the text OPEN qualify; with two open tasks in one area,
     * the later createdAt wins, and null means none is open.
     */
    @Query("SELECT * FROM inspection_tasks WHERE areaId = :areaId AND status = 'OPEN' ORDER BY createdAt DESC LIMIT 1")
    suspend fun latestOpenTask(areaId: String): InspectionTaskEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertTask(task: InspectionTaskEntity)

    @Query("SELECT * FROM inspection_points ORDER BY createdAt DESC")
    suspend fun allPoints(): List<InspectionPointEntity>

    @Query("SELECT * FROM inspection_points WHERE inspectionTaskId = :taskId ORDER BY createdAt DESC")
    suspend fun pointsOf(taskId: String): List<InspectionPointEntity>

    /**
     * A limit of 0 returns an empty list, and a limit above the row count returns every point.
     */
    @Query("SELECT * FROM inspection_points ORDER BY createdAt DESC LIMIT :limit")
    suspend fun recentPoints(limit: Int): List<InspectionPointEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertPoint(point: InspectionPointEntity)

    @Query("SELECT * FROM defect_records ORDER BY createdAt DESC")
    suspend fun allDefects(): List<DefectRecordEntity>

    @Query("SELECT * FROM defect_records WHERE inspectionPointId = :pointId ORDER BY createdAt DESC")
    suspend fun defectsOf(pointId: String): List<DefectRecordEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertDefect(defect: DefectRecordEntity)

    @Query("SELECT COUNT(*) FROM inspection_tasks") suspend fun taskCount(): Int
    @Query("SELECT COUNT(*) FROM inspection_points") suspend fun pointCount(): Int
    @Query("SELECT COUNT(*) FROM defect_records") suspend fun defectCount(): Int
}
