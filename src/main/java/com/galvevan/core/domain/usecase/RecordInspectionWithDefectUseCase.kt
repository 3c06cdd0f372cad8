/*
 * Combines point recording with an optional defect. record first rejects an over-long note, then
 * delegates to RecordInspectionPointUseCase, and passes the new point's id to AddDefectUseCase
 * only once the point exists. The two writes share no transaction, so a defect failure leaves the
 * point stored. That failure is reported with the saved pointId in its detail. Result carries the
 * combined output, and DefectInput carries the optional defect fields.
 */
package com.galvevan.core.domain.usecase

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.entity.DefectCategory
import com.galvevan.core.domain.entity.DefectRecord
import com.galvevan.core.domain.entity.InspectionPoint
import com.galvevan.core.domain.entity.Severity

/**
 * 组合用例：录入巡检点（[InspectionPoint]），并可选带一条缺陷记录（[DefectRecord]）。
 *
 * 设计要点：
 * - 执行顺序 `recordPoint → optionalDefect`，任一子步骤失败 → 整体返回 [Outcome.Failure]，
 *   调用方可基于失败原因重试。
 * - 本 UseCase 不额外开跨两个 Repo 的事务。
 * - `note length ≤ 2000` 校验：违反时直接返回 `Failure(code = "InvalidFormat", ...)`，不会进入任何 DB 调用。
 * - 巡检任务自动创建：[recordPointUseCase] 内部处理（见其 KDoc）。
 *
 * 失败语义：
 * - "点成功但缺陷失败"时，返回的 Failure 在 [FailureReason.detail] 中明确说明
 *   "点已记录、缺陷需重试"，并携带已写入的 pointId，以便上层引导用户补录缺陷。
 */
class RecordInspectionWithDefectUseCase(
    private val recordPointUseCase: RecordInspectionPointUseCase,
    private val addDefectUseCase: AddDefectUseCase
) {

    /**
     * 组合返回结果：巡检点 + 可选缺陷。
     */
    data class Result(
        val point: InspectionPoint,
        val defect: DefectRecord?
    )

    /**
     * 与底层 UseCase 对齐的入参结构；[defect] 为 null 表示仅录巡检点。
     */
    data class DefectInput(
        val category: DefectCategory,
        val severity: Severity,
        val description: String,
        val measuredValueMm: Int? = null,
        val distanceMm: Int? = null
    )

    /**
     * The parameters mirror RecordInspectionPointUseCase.record plus defect, and a null defect
     * means only the point is recorded. The outcome is Ok only when every attempted write
     * succeeded.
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
        anchorRecordId: String? = null,
        defect: DefectInput? = null
    ): Outcome<Result> {
        // note 长度校验
        if (note != null && note.length > MAX_NOTE_LENGTH) {
            // This check runs before any repository call, so a 2001-character note returns
            // InvalidFormat with nothing written. A note of exactly 2000 characters passes, and a
            // null note skips the check.
            return Outcome.Failure(
                FailureReason(
                    code = "InvalidFormat",
                    detail = "note 长度不能超过 $MAX_NOTE_LENGTH：${note.length}"
                )
            )
        }

        // Step 1: 先记巡检点
        val pointOutcome = recordPointUseCase.record(
            areaId = areaId,
            poseJson = poseJson,
            note = note,
            inspector = inspector,
            segmentId = segmentId,
            nodeId = nodeId,
            planXmm = planXmm,
            planYmm = planYmm,
            anchorRecordId = anchorRecordId
        )
        /**
         * A Failure from the point step is returned unchanged, so the defect step never runs
         * without a stored point.
         */
        val point: InspectionPoint = when (pointOutcome) {
            is Outcome.Ok -> pointOutcome.value
            is Outcome.Failure -> return pointOutcome
        }

        // Step 2: 若提了缺陷，继续写入；失败则整体返回 Failure 并携带 pointId（已写入）信息
        if (defect == null) {
            // With no defect, Result.defect is null and the point step alone decides the outcome.
            return Outcome.Ok(Result(point, null))
        }

        /**
         * The defect is linked to the point by the id just generated, which is why the point must
         * be written first.
         */
        val defectOutcome = addDefectUseCase.add(
            pointId = point.id,
            category = defect.category,
            severity = defect.severity,
            description = defect.description,
            measuredValueMm = defect.measuredValueMm,
            distanceMm = defect.distanceMm
        )
        /**
         * On failure the inner code is kept so callers can decide whether to retry. The detail
         * begins with the same text as POINT_SAVED_DEFECT_RETRY and names the pointId. When the
         * inner detail is null, for example with code DbError, the detail ends with DbError
         * instead.
         */
        return when (defectOutcome) {
            is Outcome.Ok -> Outcome.Ok(Result(point, defectOutcome.value))
            is Outcome.Failure -> Outcome.Failure(
                FailureReason(
                    code = defectOutcome.reason.code,
                    detail = "点已记录、缺陷需重试：pointId=${point.id}，原因=${defectOutcome.reason.detail ?: defectOutcome.reason.code}"
                )
            )
        }
    }

    /**
     * MAX_NOTE_LENGTH drives the length check above. POINT_SAVED_DEFECT_RETRY matches the prefix
     * written in the defect-failure branch, so a contains check on a failure's detail identifies
     * that case.
     */
    companion object {
        /** note 最大长度 */
        const val MAX_NOTE_LENGTH = 2000

        /** 对外可读的失败标识（UI 层可按包含关系识别） */
        const val POINT_SAVED_DEFECT_RETRY = "点已记录、缺陷需重试"
    }
}
