/*
 * Names what sits at each end of every segment. Segments are first grouped under every non-blank
 * node id found at either end. Each end is then resolved by trying, in order, the node's own name,
 * the nearestNodeName callback, the smallest name among other segments sharing that node id, and
 * finally the nearest other segment end within tolerance.
 */
package com.galvevan.core.domain.preview

import kotlin.math.hypot

/**
 * Default connection tolerance, in the same units as the segment coordinates.
 */
const val DEFAULT_ENDPOINT_CONNECTION_TOLERANCE_M: Double = 5.0

/**
 * Buduje, dla każdego segmentu z endpointami, nazwy węzłów przy jego obu końcach.
 */
fun buildEndpointSegmentLabels(
    segments: List<EndpointSegment>,
    nodeNameById: Map<String, String>,
    nearestNodeName: ((x: Double, y: Double) -> String?)? = null,
    connectionToleranceM: Double = DEFAULT_ENDPOINT_CONNECTION_TOLERANCE_M,
): Map<String, EndpointLabels> {
    if (segments.isEmpty()) return emptyMap()
    // A negative tolerance becomes zero, so the last fallback then matches only ends at exactly
    // the same point.
    val tolerance = connectionToleranceM.coerceAtLeast(0.0)
    // Indeksy pozycyjne pozwalają odróżniać fizyczne segmenty o tej samej nazwie.
    val indexed = segments.mapIndexed { index, segment -> IndexedSegment(index, segment) }
    // Each segment is listed under both its start and end ids; self-matches are excluded later by
    // index.
    val segmentsByNodeId = HashMap<String, MutableList<IndexedSegment>>()
    indexed.forEach { indexedSegment ->
        val segment = indexedSegment.segment
        segment.startNodeId?.takeIf { it.isNotBlank() }?.let { id ->
            segmentsByNodeId.getOrPut(id) { mutableListOf() }.add(indexedSegment)
        }
        segment.endNodeId?.takeIf { it.isNotBlank() }?.let { id ->
            segmentsByNodeId.getOrPut(id) { mutableListOf() }.add(indexedSegment)
        }
    }
    val map = LinkedHashMap<String, EndpointLabels>(segments.size)
    indexed.forEach { indexedSegment ->
        val segment = indexedSegment.segment
        val start = resolveEndpointLabel(
            indexedSegment, segment.startNodeId, segment.startX, segment.startY,
            nodeNameById, nearestNodeName, tolerance, segmentsByNodeId, indexed,
        )
        val end = resolveEndpointLabel(
            indexedSegment, segment.endNodeId, segment.endX, segment.endY,
            nodeNameById, nearestNodeName, tolerance, segmentsByNodeId, indexed,
        )
        // The map is keyed by name, so a later segment with a duplicate name replaces the earlier
        // entry.
        map[segment.name] = EndpointLabels(start, end)
    }
    return map
}

private fun resolveEndpointLabel(
    self: IndexedSegment,
    nodeId: String?,
    x: Double,
    y: Double,
    nodeNameById: Map<String, String>,
    nearestNodeName: ((Double, Double) -> String?)?,
    tolerance: Double,
    segmentsByNodeId: Map<String, List<IndexedSegment>>,
    allSegments: List<IndexedSegment>,
): String? {
    // A known node id whose name is not blank wins outright.
    nodeId?.takeIf { it.isNotBlank() }?.let { nodeNameById[it]?.cleanName()?.let { name -> return name } }
    // The callback's result is taken without any tolerance check.
    if (x.isFinite() && y.isFinite()) nearestNodeName?.invoke(x, y)?.cleanName()?.let { return it }
    // Among other segments at the same node, the lexicographically smallest trimmed name wins,
    // e.g. "B" over "C".
    nodeId?.takeIf { it.isNotBlank() }?.let { id ->
        (segmentsByNodeId[id].orEmpty())
            .asSequence()
            .filterNot { it.index == self.index }
            .mapNotNull { it.segment.name.cleanName() }
            .minOrNull()
            ?.let { return it }
    }
    if (!x.isFinite() || !y.isFinite()) return null
    return allSegments
        .asSequence()
        .filterNot { it.index == self.index }
        .mapNotNull { candidate ->
            val d = candidate.segment.endpointDistanceTo(x, y) ?: return@mapNotNull null
            // An end exactly at the tolerance still counts; only ends farther away drop out.
            if (d > tolerance) return@mapNotNull null
            // Ties on distance are broken by name and then by list position, which keeps the
            // result stable.
            AdjacentCandidate(d, candidate.segment.name.cleanName(), candidate.index)
        }
        .filter { it.name != null }
        .minWithOrNull(compareBy({ it.distance }, { it.name.orEmpty() }, { it.index }))
        ?.name
}

private fun EndpointSegment.endpointDistanceTo(x: Double, y: Double): Double? {
    var best: Double? = null
    if (startX.isFinite() && startY.isFinite()) {
        best = hypot(startX - x, startY - y)
    }
    if (endX.isFinite() && endY.isFinite()) {
        val d = hypot(endX - x, endY - y)
        // Keeps the closer end; e.g. a start 3 away and an end 4 away gives 3. Returns null if
        // neither end is finite.
        if (best == null || d < best) best = d
    }
    return best
}

private fun String.cleanName(): String? = trim().takeIf { it.isNotEmpty() }
