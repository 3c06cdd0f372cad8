/*
 * Keeps inspection data in three layers: tasks belong to an area, points belong to a task, and
 * defects belong to a point. Each layer has an add method and lookups by parent id or in full.
 */
package com.galvevan.core.domain.contract

import com.galvevan.core.domain.entity.DefectRecord
import com.galvevan.core.domain.entity.InspectionPoint
import com.galvevan.core.domain.entity.InspectionTask

/** 巡检仓库契约(点/次/缺陷)。 */
interface InspectionRepository {
    suspend fun addPoint(point: InspectionPoint)

    suspend fun pointsOf(taskId: String): List<InspectionPoint>

    suspend fun allPoints(): List<InspectionPoint>

    /**
     * limit caps how many points are returned.
     */
    suspend fun recentPoints(limit: Int): List<InspectionPoint>

    suspend fun addDefect(defect: DefectRecord)

    suspend fun allDefects(): List<DefectRecord>

    suspend fun defectsOf(pointId: String): List<DefectRecord>

    suspend fun createTask(task: InspectionTask)

    suspend fun tasksOf(areaId: String): List<InspectionTask>

    suspend fun allTasks(): List<InspectionTask>

    /**
     * Null when the area has no open task.
     */
    suspend fun latestOpenTask(areaId: String): InspectionTask?
}
