/*
 * Maps a geometry change record to its exchange DTO, field by field.
 */
package com.galvevan.core.domain.exchange

import com.galvevan.core.domain.entity.GeometryChangeRecord

/**
 * The operation is written as its enum constant name, so renaming a constant changes exported
 * values; all other fields pass through unchanged.
 */
fun GeometryChangeRecord.toRecordDto() = ModelingChangesV1.RecordDto(
    id = id, areaId = areaId, segmentId = segmentId,
    operation = operation.name, beforeJson = beforeJson, afterJson = afterJson,
    rtkTier = rtkTier, hdop = hdop, satellites = satellites, calibrationRef = calibrationRef,
    operator = operator, deviceFingerprint = deviceFingerprint, appVersion = appVersion,
    appliedAt = appliedAt, syncState = syncState, note = note,
)
