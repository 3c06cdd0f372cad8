/*
 * Persists a branch off a host segment in four ordered writes: the new segment, its creation log,
 * the junction, and the junction log. Both log records share the caller's timestamp and geometry
 * but draw separate ids from idFactory; the first is keyed to the new segment, the second to the
 * host.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.entity.GeometryChangeRecord
import com.galvevan.core.domain.entity.GeometryOperation
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.modeling.GeometryChangePayload

import java.util.Locale

/** Inserts the branch segment and its junction, logging a change record for each. */
internal suspend fun ModelingViewModel.submitBranchTask(
    newSegment: PipelineSegment,
    host: PipelineSegment,
    geometry: List<PlanPoint>,
    now: Long,
    junction: SegmentJunction,
    branch: BranchState,
) {
    // The new segment is stored before the log record that names its id.
    pipelineRepository.insertSegment(newSegment)
    changeLogRepository.insert(
        GeometryChangeRecord(
            id = idFactory(),
            areaId = host.areaId,
            segmentId = newSegment.id,
            operation = GeometryOperation.CREATE_SEGMENT,
            afterJson = GeometryChangePayload.builder(null, geometry),
            syncState = "LOCAL",
            appliedAt = now,
            note = "从「${host.name}」新建分支",
        ),
    )
    junctionRepository.upsert(junction)
    // The reason text ends with the junction type name and the chainage to two decimals in
    // Locale.US, so 3.5 is written as 3.50 with a dot.
    changeLogRepository.insert(
        GeometryChangeRecord(
            id = idFactory(),
            areaId = host.areaId,
            segmentId = host.id,
            operation = GeometryOperation.ADD_JUNCTION,
            afterJson = GeometryChangePayload.builder(null, geometry),
            syncState = "LOCAL",
            appliedAt = now,
            note = "分支挂接：${branch.junctionType.name}" +
                "@${String.format(Locale.US, "%.2f", branch.chainageM)}m",
        ),
    )
}
