/*
 * Bridges the inspection repository contract to a Room database by turning domain tasks, points
 * and defects into entities on the way in and back into domain objects on the way out. Each method
 * awaits the injected gate, then makes exactly one inspection DAO call. The class keeps no state
 * beyond the database and the gate, so its methods can be called in any order.
 */
package com.galvevan.core.data

import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.data.db.toDomain
import com.galvevan.core.data.db.toEntity
import com.galvevan.core.domain.contract.InspectionRepository
import com.galvevan.core.domain.entity.DefectRecord
import com.galvevan.core.domain.entity.InspectionPoint
import com.galvevan.core.domain.entity.InspectionTask

/**
 * 巡检 Repository 实现（Room）。
 *
 *  - 每次读写数据库前先挂起执行 [accessGate]（默认不做任何事）。
 *  - [createTask]、[addPoint]、[addDefect]：领域对象转为实体后 upsert。
 *  - [latestOpenTask]：读取该区域最新的 OPEN 任务，无则返回 null。
 */
class RoomInspectionRepository(
    private val database: PipelineDatabase,
    private val accessGate: suspend () -> Unit = {},
) : InspectionRepository {

    override suspend fun tasksOf(areaId: String): List<InspectionTask> {
        // The gate runs before the DAO is reached, so an exception thrown by the gate stops the
        // query and reaches the caller.
        accessGate()
        return database.inspectionDao().tasksOf(areaId).map { it.toDomain() }
    }

    override suspend fun createTask(task: InspectionTask) {
        accessGate()
        database.inspectionDao().upsertTask(task.toEntity())
    }

    override suspend fun latestOpenTask(areaId: String): InspectionTask? {
        accessGate()
        // The safe call passes a missing task through as null instead of mapping it.
        return database.inspectionDao().latestOpenTask(areaId)?.toDomain()
    }

    override suspend fun addPoint(point: InspectionPoint) {
        accessGate()
        database.inspectionDao().upsertPoint(point.toEntity())
    }

    override suspend fun pointsOf(taskId: String): List<InspectionPoint> {
        accessGate()
        // When the DAO returns no rows, map yields an empty list.
        return database.inspectionDao().pointsOf(taskId).map { it.toDomain() }
    }

    override suspend fun recentPoints(limit: Int): List<InspectionPoint> {
        accessGate()
        // The limit goes to the DAO unchecked, so the query alone decides what zero or a negative
        // value does.
        return database.inspectionDao().recentPoints(limit).map { it.toDomain() }
    }

    override suspend fun addDefect(defect: DefectRecord) {
        accessGate()
        database.inspectionDao().upsertDefect(defect.toEntity())
    }

    override suspend fun defectsOf(pointId: String): List<DefectRecord> {
        accessGate()
        return database.inspectionDao().defectsOf(pointId).map { it.toDomain() }
    }

    // Each of the all-rows reads runs its own query with no shared transaction, so results read
    // one after another may come from different moments.
    override suspend fun allTasks(): List<InspectionTask> {
        accessGate()
        return database.inspectionDao().allTasks().map { it.toDomain() }
    }

    override suspend fun allPoints(): List<InspectionPoint> {
        accessGate()
        return database.inspectionDao().allPoints().map { it.toDomain() }
    }

    override suspend fun allDefects(): List<DefectRecord> {
        accessGate()
        return database.inspectionDao().allDefects().map { it.toDomain() }
    }
}
