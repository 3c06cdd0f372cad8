/*
 * Cleans a StoreSnapshot before migration by dropping rows with duplicate ids and rows whose
 * parent no longer exists. Parent tables are pruned first, so each child filter checks against the
 * already pruned parent id sets. Optional links, such as segment endpoints and point references,
 * are set to null instead of removing the row. The kept rows are returned along with how many rows
 * each table lost.
 */
package com.galvevan.core.data.migration

internal fun StoreSnapshot.sanitized(): SanitizedSnapshot {
    // Keys are table names, and each value is original size minus kept size. For example, 5 rows
    // with one duplicate and one orphan record 2.
    val discarded = mutableMapOf<String, Int>()

    // distinctBy keeps the first row for each id. The local shadows the property, so this.areas
    // still means the unfiltered list.
    val areas = areas.distinctBy { it.id }
    discarded["areas"] = this.areas.size - areas.size
    val areaIds = areas.mapTo(mutableSetOf()) { it.id }

    val nodes = nodes
        .distinctBy { it.id }
        .filter { it.areaId in areaIds }
    discarded["pipeline_nodes"] = this.nodes.size - nodes.size
    val nodeIds = nodes.mapTo(mutableSetOf()) { it.id }

    val segments = segments
        .distinctBy { it.id }
        .filter { it.areaId in areaIds }
        .map { segment ->
            segment.copy(
                startNodeId = segment.startNodeId?.takeIf { it in nodeIds },
                endNodeId = segment.endNodeId?.takeIf { it in nodeIds },
            )
        }
    discarded["pipeline_segments"] = this.segments.size - segments.size
    val segmentIds = segments.mapTo(mutableSetOf()) { it.id }

    val anchors = anchors
        .distinctBy { it.id }
        .filter { it.areaId in areaIds && it.pose != null }
    discarded["anchor_records"] = this.anchors.size - anchors.size
    val anchorIds = anchors.mapTo(mutableSetOf()) { it.id }

    val tasks = tasks
        .distinctBy { it.id }
        .filter { it.areaId in areaIds }
    discarded["inspection_tasks"] = this.tasks.size - tasks.size
    val taskIds = tasks.mapTo(mutableSetOf()) { it.id }

    val points = points
        .distinctBy { it.id }
        .filter { it.taskId in taskIds }
        .map { point ->
            point.copy(
                segmentId = point.segmentId?.takeIf { it in segmentIds },
                nodeId = point.nodeId?.takeIf { it in nodeIds },
                anchorRecordId = point.anchorRecordId?.takeIf { it in anchorIds },
            )
        }
    discarded["inspection_points"] = this.points.size - points.size
    val pointIds = points.mapTo(mutableSetOf()) { it.id }

    val defects = defects
        .distinctBy { it.id }
        .filter { it.pointId in pointIds }
    discarded["defect_records"] = this.defects.size - defects.size

    val alignments = alignments
        .distinctBy { it.id }
        .filter { it.areaId in areaIds }
    discarded["alignment_records"] = this.alignments.size - alignments.size

    val markers = markers
        .distinctBy { it.id }
        .filter { it.areaId in areaIds }
        .distinctBy { it.name }
    discarded["marker_descriptors"] = this.markers.size - markers.size

    // Recordings have no parent check and are only de-duplicated.
    val recordings = recordings.distinctBy { it.id }
    discarded["recording_datasets"] = this.recordings.size - recordings.size

    return SanitizedSnapshot(
        areas = areas,
        nodes = nodes,
        segments = segments,
        anchors = anchors,
        tasks = tasks,
        points = points,
        defects = defects,
        alignments = alignments,
        markers = markers,
        recordings = recordings,
        dropped = discarded,
    )
}
