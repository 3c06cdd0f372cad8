package com.galvevan.core.data.migration

import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.DefectRecord
import com.galvevan.core.domain.entity.InspectionPoint
import com.galvevan.core.domain.entity.InspectionTask
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment

/**
 * 业务存储层的全量快照。
 *
 * 包含全部业务数据以及各源文件的状态。
 */
data class StoreSnapshot(
    val areas: List<Area> = emptyList(),
    val nodes: List<PipelineNode> = emptyList(),
    val segments: List<PipelineSegment> = emptyList(),
    val tasks: List<InspectionTask> = emptyList(),
    val points: List<InspectionPoint> = emptyList(),
    val defects: List<DefectRecord> = emptyList(),
    val anchors: List<AnchorRecordJson> = emptyList(),
    val alignments: List<AlignmentRecordJson> = emptyList(),
    val markers: List<MarkerDescriptorJson> = emptyList(),
    val recordings: List<RecordingDatasetJson> = emptyList(),
    /** 源 key → 源文件状态 */
    val fileStates: Map<String, SourceState> = emptyMap(),
) {
    /** 所有源文件均缺失（文件不存在） */
    val allFilesMissing: Boolean get() = fileStates.values.all { it == SourceState.MISSING }

    /** 是否有任何实际数据 */
    val hasAnyData: Boolean
        get() = areas.isNotEmpty() || nodes.isNotEmpty() || segments.isNotEmpty() ||
            tasks.isNotEmpty() || points.isNotEmpty() || defects.isNotEmpty() ||
            anchors.isNotEmpty() || alignments.isNotEmpty() || markers.isNotEmpty() ||
            recordings.isNotEmpty()
}
