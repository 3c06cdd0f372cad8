/*
 * Holds the record lists ready for migration, mixing domain entities with JSON record types,
 * together with a map from string keys to integer counts.
 */
package com.galvevan.core.data.migration

import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.DefectRecord
import com.galvevan.core.domain.entity.InspectionPoint
import com.galvevan.core.domain.entity.InspectionTask
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment

/**
 * As a data class it gets structural equality, copy and componentN functions from these eleven
 * properties.
 */
data class SanitizedSnapshot(
    val areas: List<Area>,
    val nodes: List<PipelineNode>,
    val segments: List<PipelineSegment>,
    val anchors: List<AnchorRecordJson>,
    val tasks: List<InspectionTask>,
    val points: List<InspectionPoint>,
    val defects: List<DefectRecord>,
    val alignments: List<AlignmentRecordJson>,
    val markers: List<MarkerDescriptorJson>,
    val recordings: List<RecordingDatasetJson>,
    val dropped: Map<String, Int>,
)
