/*
 * Room table row for one inspection point recorded under a task, optionally tied to a segment. It
 * stores the pose as JSON text, along with plan coordinates, notes, the inspector and
 * positioning-quality data.
 */
package com.galvevan.core.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Both foreign keys cascade, so deleting a task or segment also deletes its points. A null
 * segmentId is not checked against segments. The taskId and segmentId indexes keep those lookups
 * and cascades from scanning the table.
 */
@Entity(
    tableName = "inspection_points",
    foreignKeys = [
        ForeignKey(entity = InspectionTaskEntity::class, parentColumns = ["id"], childColumns = ["taskId"],    onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = PipelineSegmentEntity::class, parentColumns = ["id"], childColumns = ["segmentId"], onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index("taskId"), Index("segmentId")]
)
/**
 * Only id, taskId, poseJson and inspectedAt are required. Every other column defaults to null, so
 * a point can be saved without plan coordinates or positioning metrics.
 */
data class InspectionPointEntity(
    @PrimaryKey val id: String,
    val taskId: String,
    val segmentId: String? = null,
    val nodeId: String? = null,
    val poseJson: String,
    val planXmm: Long? = null,
    val planYmm: Long? = null,
    val note: String? = null,
    val inspector: String? = null,
    val inspectedAt: Long,
    val anchorRecordId: String? = null,
    val componentCode: String? = null,
    val componentPath: String? = null,
    // 定位质量
    val positionSource: String? = null,
    val positionQuality: String? = null,
    val calibrationRef: String? = null,
    val correctionSource: String? = null,
    val rtkSigmaHM: Double? = null,
    val rtkSigmaVM: Double? = null,
    val hdop: Double? = null,
    val pdop: Double? = null,
    val satCount: Int? = null,
    val epochs: Int? = null,
    val coordSystem: String? = null
)
