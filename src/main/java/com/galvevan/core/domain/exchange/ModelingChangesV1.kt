/*
 * Maps a geometry change record to its exchange DTO, field by field.
 * Defines a serializable export envelope: export metadata plus a flat list of change records, with
 * the format tag and version defaulted into every file so a reader can check them before it trusts
 * the records.
 */
package com.galvevan.core.domain.exchange

import com.galvevan.core.domain.entity.GeometryChangeRecord
import kotlinx.serialization.Serializable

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

/**
 * Galvevan Modeling Changes format **v1**: a versioned, self-describing export
 * of modeling change records.
 *
 * Format tags live in the **file** (`format`, `version`), not in the wire field
 * names.
 */
@Serializable
data class ModelingChangesV1(
    val format: String = FORMAT,
    val version: Int = VERSION,
    val exportedAt: String,
    val exporterVersion: String,
    val records: List<RecordDto> = emptyList(),
) {
    /**
     * Each record holds its state as JSON strings: beforeJson may be absent, afterJson is
     * required, and syncState defaults to "LOCAL".
     */
    @Serializable
    data class RecordDto(
        val id: String,
        val areaId: String,
        val segmentId: String,
        val operation: String,
        val beforeJson: String? = null,
        val afterJson: String,
        val rtkTier: String? = null,
        val hdop: Double? = null,
        val satellites: Int? = null,
        val calibrationRef: String? = null,
        val operator: String? = null,
        val deviceFingerprint: String? = null,
        val appVersion: String? = null,
        val appliedAt: Long,
        val syncState: String = "LOCAL",
        val note: String? = null,
    )

    /**
     * These constants are the defaults for format and version, so a reader can compare incoming
     * values against them.
     */
    companion object {
        const val FORMAT = "modeling-changes-v1"
        const val VERSION = 1
    }
}
