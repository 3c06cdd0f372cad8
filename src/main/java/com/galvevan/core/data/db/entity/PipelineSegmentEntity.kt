/*
 * Defines the Room row for a pipeline segment: its area, optional start and end nodes, plan
 * polyline and size data, plus a protection flag derived from geometry source and revision.
 */
package com.galvevan.core.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The indexes on areaId, startNodeId and endNodeId speed up queries that filter segments by area
 * or by connected node.
 */
@Entity(
    tableName = "pipeline_segments",
    indices = [Index("areaId"), Index("startNodeId"), Index("endNodeId")],
)
/**
 * isProtected is worked out from two fields. For example, geometrySource "SURVEY" with revision 1
 * gives true. The defaults "IMPORT" and 0 give false, and so does any revision of 0.
 */
data class PipelineSegmentEntity(
    @PrimaryKey val id: String,
    val areaId: String,
    val name: String,
    val medium: String,
    val startNodeId: String? = null,
    val endNodeId: String? = null,
    val planPolyline: String,
    val diameterMm: Int? = null,
    val burialDepthMm: Int? = null,
    val sourceRef: String? = null,
    val importedAt: Long? = null,
    val geometrySource: String = "IMPORT",
    val revision: Int = 0,
    val surveyedAt: Long? = null,
    val syncBaseRevision: Int = 0,
    val updatedAt: Long,
) {
    /** 几何来源为 SURVEY 或 CORRECTED 且已有修订的管段受保护 */
    val isProtected: Boolean get() =
        (geometrySource == "SURVEY" || geometrySource == "CORRECTED") && revision > 0
}
