/*
 * Reads every segment, node, junction, area and pending change from the repositories and keeps
 * only the segments, nodes and junctions that need uploading. It then assembles those into a
 * ModelingSyncV1 payload and its JSON text. Name lookups are built from the full, unfiltered
 * lists, so a reference still resolves when the item it points to is not itself being pushed. Plan
 * coordinates are converted to WGS84 through the geoBridge. The returned bundle pairs the payload
 * with metadata about each pushed item.
 */
package com.galvevan.core.domain.usecase

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.SyncRepository
import com.galvevan.core.domain.entity.GeometrySource
import com.galvevan.core.domain.entity.JunctionSource
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.exchange.ModelingSyncV1
import com.galvevan.core.domain.exchange.PipelineExchangeV2
import com.galvevan.core.domain.exchange.toRecordDto
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.geo.GeoBridge
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.Json

/**
 * Builds a modeling sync push bundle from the segments, nodes and junctions that need uploading,
 * plus every pending local change.
 */
class ExportModelingSyncUseCase(
    private val syncRepository: SyncRepository,
    private val areaRepository: AreaRepository,
    private val exporterVersion: String,
    private val geoBridge: GeoBridge = DefaultGeoBridge(),
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * With encodeDefaults set, fields that hold their default value are still written, so the JSON
     * always carries every field.
     */
    private val json = Json { prettyPrint = true; encodeDefaults = true; ignoreUnknownKeys = true }

    /** Builds the bundle, reporting any failure as an `IoError` outcome. */
    suspend fun export(): Outcome<ModelingSyncBundle> = runCatching { build(now()) }
        .fold({ Outcome.Ok(it) }, { Outcome.Failure(FailureReason("IoError", it.message)) })

    /**
     * export calls this with now(), and a caller can pass a fixed timestamp instead to get a
     * repeatable exportedAt string.
     */
    suspend fun build(exportedAtMs: Long = now()): ModelingSyncBundle {
        // The unfiltered list is kept for segNameById, because a junction may name a host or
        // branch segment that is not uploaded this time.
        val allSegments = syncRepository.allSegments()
        val segments = allSegments.filter { it.needsUpload() }
        val seg = segments
        // As with segments, the full node list feeds nodeNameById so that junction node references
        // still get a name.
        val allNodes = syncRepository.allNodes()
        val nodes = allNodes.filter { it.needsUpload() }
        // A junction passes only when its source is MANUAL or SURVEY and its syncBaseRevision is
        // exactly 0, so a junction that has been synced once is never re-sent here.
        val junctions = syncRepository.allJunctions().filter { it.needsUpload(JUNCTION_SOURCES) }
        val jun = junctions
        // Area ids missing from this map fall back to the raw id, so an areaId of "a7" with no
        // matching area is exported with areaName "a7".
        val areasById = areaRepository.list().associate { it.id to it.name }
        val segNameById = allSegments.associate { it.id to it.name }
        val nodeNameById = allNodes.associate { it.id to it.name }
        // Every pending change is included, whether or not the segment it refers to passed the
        // upload filter.
        val changes = syncRepository.pendingChanges()

        // An empty node or junction selection becomes null rather than an empty list, while
        // segments and changes are always lists.
        val payload = ModelingSyncV1(
            exportedAt = isoUtc(exportedAtMs),
            exporterVersion = exporterVersion,
            segments = seg.map { s ->
                ModelingSyncV1.SegmentDto(
                    startNode = s.startNodeId,
                    endNode = s.endNodeId,
                    name = s.name,
                    area = areasById[s.areaId] ?: s.areaId,
                    medium = s.medium.name,
                    polyline = s.planPolyline,
                    geoPolyline = geoPolyline(s.planPolyline),
                    geometrySource = s.geometrySource.name,
                    revision = s.revision,
                    baseRevision = s.syncBaseRevision,
                    surveyedAt = s.surveyedAt,
                    diameter = s.diameterMm,
                    burialDepth = s.burialDepthMm,
                    segmentId = s.id,
                )
            },
            nodes = nodes.takeIf { it.isNotEmpty() }?.map { node ->
                ModelingSyncV1.NodeDto(
                    name = node.name, area = areasById[node.areaId] ?: node.areaId,
                    kind = node.kind.name, elevation = node.elevationMm,
                    baseRevision = node.syncBaseRevision, nodeId = node.id,
                )
            },
            junctions = jun.takeIf { it.isNotEmpty() }?.map { j ->
                ModelingSyncV1.JunctionDto(
                    host = segNameById[j.hostSegmentId] ?: j.hostSegmentId,
                    chainageM = j.chainageM, type = j.type.name,
                    area = areasById[j.areaId] ?: j.areaId,
                    branch = j.branchSegmentId?.let { segNameById[it] ?: it },
                    node = j.nodeId?.let { nodeNameById[it] ?: it },
                    note = j.note, diameter = j.diameterMm, baseRevision = j.syncBaseRevision,
                    junctionId = j.id,
                )
            },
            records = changes.map { it.toRecordDto() },
        )
        // The pushed metadata lists are built from the same filtered collections as the payload,
        // in the same order.
        return ModelingSyncBundle(
            document = payload,
            json = json.encodeToString(ModelingSyncV1.serializer(), payload),
            segments = segments.map { PushedSegmentMeta(it.name, it.id, it.revision, it.syncBaseRevision) },
            changes = changes.map { PushedChangeMeta(it.id, it.segmentId) },
            nodes = nodes.map { PushedNodeMeta(it.id, it.name) },
            junctions = jun.map { PushedJunctionMeta(it.id) },
        )
    }

    /** A segment needs upload when its geometry comes from a survey or a correction, or it has unsynced revisions. */
    private fun PipelineSegment.needsUpload(): Boolean =
        geometrySource == GeometrySource.SURVEY ||
            geometrySource == GeometrySource.CORRECTED ||
            revision > syncBaseRevision

    /** A node needs upload unless it was imported and has not been updated since. */
    private fun PipelineNode.needsUpload(): Boolean =
        importedAt == null || updatedAt > importedAt!!

    /** A junction needs upload when it comes from one of [sources] and has never been synced. */
    private fun SegmentJunction.needsUpload(sources: Set<JunctionSource>): Boolean =
        source in sources && syncBaseRevision == 0

    /**
     * The conversion is all-or-nothing: an empty polyline, any point with fewer than two
     * coordinates, or any point the bridge cannot convert gives null for the whole polyline. For
     * example, three points where the second has one coordinate give null.
     */
    private fun geoPolyline(planPolyline: List<List<Long>>): List<PipelineExchangeV2.GeoPointDto>? {
        if (planPolyline.isEmpty()) return null
        // map is inline, so each return null inside the lambda leaves geoPolyline itself and not
        // just the current point.
        return planPolyline.map { point ->
            val coordinates = point.takeIf { it.size >= 2 } ?: return null
            // Only the first two coordinates are used, with 0L as the third argument, and any
            // further values in the point are ignored.
            val geo = geoBridge.planToWgs84(coordinates[0], coordinates[1], 0L)
                ?: return null
            // Latitude is passed first and longitude second.
            PipelineExchangeV2.GeoPointDto(geo.latDeg, geo.lonDeg)
        }
    }

    private fun isoUtc(ms: Long): String {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between calls.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        // The literal 'Z' suffix is correct only because the zone is set to UTC. Milliseconds are
        // dropped, so 1500 ms formats as "1970-01-01T00:00:01Z".
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(ms))
    }

    companion object {
        /** Junction sources whose unsynced junctions are exported. */
        private val JUNCTION_SOURCES: Set<JunctionSource> = setOf(JunctionSource.MANUAL, JunctionSource.SURVEY)
    }
}
