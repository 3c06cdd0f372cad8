/*
 * Private extension converters turn the JSON-decoded anchor, alignment, marker and recording
 * records into database entities. Most fields are copied one to one, and only the nullable JSON
 * values that the entity columns store differently are reshaped.
 */
package com.galvevan.core.data.migration

import com.galvevan.core.data.db.entity.AlignmentRecordEntity
import com.galvevan.core.data.db.entity.AnchorRecordEntity
import com.galvevan.core.data.db.entity.MarkerDescriptorEntity
import com.galvevan.core.data.db.entity.RecordingDatasetEntity

/**
 * The pose is stored as its toString() text in poseJson. A null pose throws
 * IllegalArgumentException from requireNotNull, so an anchor without a pose cannot be converted.
 */
private fun AnchorRecordJson.toEntity() = AnchorRecordEntity(
    id = id, areaId = areaId, kind = kind, markerName = markerName,
    poseJson = requireNotNull(pose).toString(), alignmentId = alignmentId,
    validRadiusM = validRadiusM, createdAt = createdAt,
)

/**
 * A null markerName becomes an empty string. A null supportMarkers stays null, and otherwise it is
 * kept as its string form.
 */
private fun AlignmentRecordJson.toEntity() = AlignmentRecordEntity(
    id = id, areaId = areaId, markerName = markerName ?: "", method = method,
    scale = scale, rotationDeg = rotationDeg, translationXMm = translationXMm,
    translationYMm = translationYMm, residualErrorMm = residualErrorMm,
    supportMarkersJson = supportMarkers?.toString(), createdAt = createdAt,
)

/**
 * All fields are copied straight across with no reshaping or defaults.
 */
private fun MarkerDescriptorJson.toEntity() = MarkerDescriptorEntity(
    id = id, areaId = areaId, name = name, imgdbFile = imgdbFile,
    physicalWidthMm = physicalWidthMm, physicalHeightMm = physicalHeightMm,
    note = note, createdAt = createdAt,
)

/**
 * This is also a direct copy, so any null in an optional field passes through unchanged.
 */
private fun RecordingDatasetJson.toEntity() = RecordingDatasetEntity(
    id = id, name = name, dirPath = dirPath, durationMs = durationMs,
    cameraTrack = cameraTrack, hasCustomTrack = hasCustomTrack,
    deviceModel = deviceModel, deviceFingerprint = deviceFingerprint,
    appVersion = appVersion, arCoreVersion = arCoreVersion,
    purpose = purpose, notes = notes, createdAt = createdAt,
)
