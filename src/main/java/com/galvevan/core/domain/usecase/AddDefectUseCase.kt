/*
 * Validates optional measurement fields and then builds a DefectRecord with a random UUID and a
 * time from the injectable clock. The record is stored through the repository and returned as
 * Outcome.Ok. Validation failures are returned as Outcome.Failure before any record is built or
 * written.
 */
package com.galvevan.core.domain.usecase

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.InspectionRepository
import com.galvevan.core.domain.entity.DefectCategory
import com.galvevan.core.domain.entity.DefectRecord
import com.galvevan.core.domain.entity.Severity
import java.util.UUID

/**
 * 为打点 [pointId] 追加缺陷。生成 UUID；校验尺寸字段非负。
 * 缺陷必须挂在某个点上（pointId 非空）。
 */
class AddDefectUseCase(
    private val inspectionRepository: InspectionRepository,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun add(
        pointId: String,
        category: DefectCategory,
        severity: Severity,
        description: String? = null,
        measuredValueMm: Int? = null,
        distanceMm: Int? = null,
    ): Outcome<DefectRecord> {
        // Zero passes this check; only negative values are rejected.
        if (measuredValueMm != null && measuredValueMm < 0) {
            return Outcome.Failure(FailureReason("InvalidFormat", "measuredValueMm 不能为负：$measuredValueMm"))
        }
        if (distanceMm != null && distanceMm < 0) {
            return Outcome.Failure(FailureReason("InvalidFormat", "distanceMm 不能为负：$distanceMm"))
        }
        val defect = DefectRecord(
            id = UUID.randomUUID().toString(),
            pointId = pointId,
            category = category,
            severity = severity,
            description = description?.trim()?.takeIf { it.isNotEmpty() },
            measuredValueMm = measuredValueMm,
            distanceMm = distanceMm,
            createdAt = now(),
        )
        // Exceptions from the repository are not caught here, so they reach the caller instead of
        // becoming a Failure.
        inspectionRepository.addDefect(defect)
        return Outcome.Ok(defect)
    }
}
