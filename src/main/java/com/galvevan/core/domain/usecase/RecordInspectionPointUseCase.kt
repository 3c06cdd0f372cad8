/*
 * Records one inspection point, attaching it to the area's open inspection task or to a newly
 * created one. record reads the clock once and asks the repository for the latest open task for
 * the area. If there is none, it builds an IN_PROGRESS task and persists it. It then builds the
 * point with a random UUID and stores it. Every call adds a new point, so a repeated submission
 * yields two separate points. No exception from the repository is caught here.
 */
package com.galvevan.core.domain.usecase

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.InspectionRepository
import com.galvevan.core.domain.entity.InspectionPoint
import com.galvevan.core.domain.entity.InspectionTask
import com.galvevan.core.domain.entity.TaskStatus
import java.util.UUID

/**
 * 录入巡检点（原子能力，可被 [RecordInspectionWithDefectUseCase] 组合，也可单独调用）。
 *
 * 每次录入都创建一个新的 [InspectionPoint]，重复提交视为两个独立巡检点。
 *
 * 任务自动创建策略：
 * - 若当前 [areaId] 下存在未完成的巡检任务，复用最新一条。
 * - 否则创建新任务（状态 = IN_PROGRESS，标题 = "演示巡检任务"）。
 *
 * 本 UseCase 不做格式校验。
 */
class RecordInspectionPointUseCase(
    private val inspectionRepository: InspectionRepository,
    private val now: () -> Long = System::currentTimeMillis
) {

    /**
     * 录入一个巡检点，返回新建的 [InspectionPoint]。
     *
     * @param areaId 巡检区域 ID（必填）
     * @param poseJson 设备位姿快照 JSON（必填）
     * @param note 可选备注
     * @param inspector 可选巡检人员
     * @param segmentId 所属线段 ID，可选
     * @param nodeId 所属节点 ID，可选
     * @param planXmm 平面图 X 坐标，可选
     * @param planYmm 平面图 Y 坐标，可选
     * @param anchorRecordId 关联 SpatialAnchor 记录 ID，可选
     */
    suspend fun record(
        areaId: String,
        poseJson: String,
        note: String? = null,
        inspector: String? = null,
        segmentId: String? = null,
        nodeId: String? = null,
        planXmm: Long? = null,
        planYmm: Long? = null,
        anchorRecordId: String? = null
    ): Outcome<InspectionPoint> {
        // One timestamp is used for a new task's createdAt and updatedAt and for the point's
        // recordedAt, so these values always match within one call.
        val ts = now()

        // Step 1: 复用最新未完成任务，不存在则自动创建
        val existingTask: InspectionTask? = inspectionRepository.latestOpenTask(areaId)
        // Reusing the returned task groups successive points for the same area under one task, and
        // no extra status check is made here.
        val task: InspectionTask = if (existingTask != null) {
            existingTask
        } else {
            // The new task gets a random UUID, and both its timestamps are the same ts value.
            val newTask = InspectionTask(
                id = UUID.randomUUID().toString(),
                areaId = areaId,
                name = "演示巡检任务",
                status = TaskStatus.IN_PROGRESS,
                createdAt = ts,
                updatedAt = ts
            )
            // The task is persisted before the point is added, so the point's taskId refers to a
            // task that has already been stored.
            inspectionRepository.createTask(newTask)
            newTask
        }

        // Step 2: 构造 InspectionPoint
        val point = InspectionPoint(
            id = UUID.randomUUID().toString(),
            taskId = task.id,
            segmentId = segmentId,
            nodeId = nodeId,
            poseJson = poseJson,
            planXmm = planXmm,
            planYmm = planYmm,
            note = note,
            inspector = inspector,
            inspectedAt = ts,
            anchorRecordId = anchorRecordId
        )
        // The note and pose are stored as given. Callers such as RecordInspectionWithDefectUseCase
        // check the note length before calling.
        inspectionRepository.addPoint(point)
        // Ok is the only outcome produced here, and it wraps the same instance that was passed to
        // addPoint.
        return Outcome.Ok(point)
    }
}
