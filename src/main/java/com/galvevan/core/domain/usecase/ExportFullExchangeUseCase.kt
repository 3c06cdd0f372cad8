/*
 * Gathers every area with its nodes, segments and junctions, plus ledger devices, inspections and
 * standards, and maps them into one PipelineExchangeV2 document in which references use readable
 * names instead of internal ids. document() does the collection and mapping, using geoBridge
 * directly and through geoPolyline to attach WGS84 coordinates only where a projection exists.
 * export() calls document() with one timestamp from the injected clock, serializes it with the
 * shared Json instance, writes the file and reports counts. Every list is sorted first, so the
 * same data yields the same file apart from generatedAt.
 */
package com.galvevan.core.domain.usecase

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.JunctionRepository
import com.galvevan.core.domain.contract.LedgerInspectionRepository
import com.galvevan.core.domain.contract.LedgerRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.contract.StandardRepository
import com.galvevan.core.domain.entity.GeometrySource
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.exchange.PipelineExchangeV2
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.geo.GeoBridge
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.Json

/**
 * 【全量数字化交换文件导出 UseCase】
 *
 * 把应用内全部领域实体——项目分区 Area、管线段 Segment、管线节点 Node、
 * 支管挂点 Junction、台账设备 LedgerDevice、巡检记录 LedgerInspection、技术标准 Standard
 * ——收集成一个 [PipelineExchangeV2] 数字化交换文档，并可导出为 JSON 文件。
 *
 * - 几何以平面毫米坐标为准；经纬度仅在 [geoBridge] 能给出投影时附带，否则不填。见 [geoPolyline]。
 * - 各类实体均按名称或 id 排序后输出。
 */
class ExportFullExchangeUseCase(
    private val areaRepository: AreaRepository,
    private val pipelineRepository: PipelineRepository,
    private val junctionRepository: JunctionRepository,
    private val ledgerRepository: LedgerRepository,
    private val ledgerInspectionRepository: LedgerInspectionRepository,
    private val standardRepository: StandardRepository,
    private val geoBridge: GeoBridge = DefaultGeoBridge(),
    private val now: () -> Long = {
        System.currentTimeMillis()
    },
) {


    // A single Json instance is reused for every export; with encodeDefaults off, DTO properties
    // equal to their declared defaults are not written to the file.
    private val json = Json {
        prettyPrint = true
        // ignoreUnknownKeys only matters when decoding, and this instance is only used to encode.
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    /** 收集当前全部管网 + 台账 / 巡检 / 标准数据，生成 v2 数字化交换文档 [PipelineExchangeV2]。 */
    suspend fun document(generatedAtMs: Long = now()): PipelineExchangeV2 {
        // Sorting areas by name fixes the overall output order, because each area's nodes,
        // segments and junctions are appended in turn inside the loop below.
        val areas = areaRepository.list().sortedBy { it.name }
        // areaId → name 映射表（把内部 id 译成用户可读名）
        val areaName = areas.associate { it.id to it.name }

        // These lists accumulate across areas, so the final order is area name first and then
        // entity name or junction key within each area.
        val allNodes = mutableListOf<PipelineNode>()
        val allSegments = mutableListOf<PipelineSegment>()
        val allJunctions = mutableListOf<PipelineExchangeV2.JunctionDto>()
        areas.forEach { area ->
            val nodes = pipelineRepository.nodesOf(area.id).sortedBy { it.name }
            val segments = pipelineRepository.segmentsOf(area.id).sortedBy { it.name }
            allNodes += nodes
            allSegments += segments
            // 该分区内的所有支管挂点
            val segmentName = segments.associate { it.id to it.name }
            // The lookups hold only this area's segments and nodes, so a junction pointing at an
            // id from another area keeps the raw id. Junctions sort by host, then chainage, then
            // type, with a null branch or node sorting as "" and therefore first; for example,
            // host "A" at 3.0 precedes host "A" at 5.0, and every "B" junction follows them.
            val nodeName = nodes.associate { it.id to it.name }
            // 按 host、里程、类型、支管、节点排序后追加
            allJunctions += junctionRepository.listOfArea(area.id).map { j ->
                PipelineExchangeV2.JunctionDto(
                    host = segmentName[j.hostSegmentId] ?: j.hostSegmentId,
                    chainageM = j.chainageM,
                    type = j.type.name,
                    branch = j.branchSegmentId?.let { segmentName[it] ?: it },
                    node = j.nodeId?.let { nodeName[it] ?: it },
                    note = j.note?.takeIf { it.isNotEmpty() },
                    diameter = j.diameterMm,
                )
            }.sortedWith(
                compareBy<PipelineExchangeV2.JunctionDto>(
                    { it.host },
                    { it.chainageM },
                    { it.type },
                    { it.branch ?: "" },
                    { it.node ?: "" },
                ),
            )
        }
        // 台账 / 巡检 / 标准按 id 排序。
        val ledger = ledgerRepository.list().sortedBy { it.id }
        val inspections = ledgerInspectionRepository.all().sortedBy { it.id }
        val standards = standardRepository.list().sortedBy { it.id }
        // The timestamp is formatted once here for the document header.
        val generatedAtIso = isoUtc(generatedAtMs)
        // format and version are fixed for every export, and junctions becomes null rather than an
        // empty list when no area has any.
        return PipelineExchangeV2(
            format = "pipeline-exchange-v2",
            version = 2,
            generatedAt = generatedAtIso,
            coordinateSystem = COORDINATE_SYSTEM,
            transform = TRANSFORM,
            areas = areas.map {
                // Only name and description are exported, so other sections refer to areas by
                // name, falling back to the raw areaId when no area matches.
                PipelineExchangeV2.AreaDto(name = it.name, description = it.description)
            },
            junctions = allJunctions.takeIf { it.isNotEmpty() },
            nodes = allNodes.map { n ->
                val nArea = areaName[n.areaId] ?: n.areaId
                // 能投影时附带经纬度，否则为 null。
                val geo = geoBridge.planToWgs84(n.planXmm, n.planYmm, (n.elevationMm ?: 0L).toLong())
                // A missing elevation is projected as 0 mm but still written as a null
                // elevationMm, and lat/lon stay null when planToWgs84 returns null.
                PipelineExchangeV2.NodeDto(
                    name = n.name,
                    area = nArea,
                    kind = n.kind.name,
                    x = n.planXmm,
                    y = n.planYmm,
                    latDeg = geo?.latDeg,
                    lonDeg = geo?.lonDeg,
                    elevation = n.elevationMm,
                )
            },
            segments = allSegments.map { s ->
                val sArea = areaName[s.areaId] ?: s.areaId
                // For example, IMPORT at revision 0 omits both fields, IMPORT at revision 2 writes
                // "IMPORT" and 2, and any other source at revision 0 keeps its name but omits
                // revision.
                val rev = s.revision
                PipelineExchangeV2.SegmentDto(
                    name = s.name,
                    area = sArea,
                    medium = s.medium.name,
                    polyline = s.planPolyline,
                    geoPolyline = geoPolyline(s.planPolyline),
                    diameter = s.diameterMm,
                    burialDepth = s.burialDepthMm,
                    // IMPORT @ revision 0 时省略 geometrySource；revision 为 0 时省略 revision。
                    geometrySource = if (s.geometrySource == GeometrySource.IMPORT && rev == 0) null else s.geometrySource.name,
                    revision = if (rev != 0) rev else null,
                )
            },
            ledger = ledger.map {
                // Ledger fields are copied one-to-one, and the device lat/lon pass through as
                // stored without going through geoBridge.
                PipelineExchangeV2.LedgerDto(
                    id = it.id, circuit = it.circuit, seq = it.seq, no = it.no,
                    manufacturer = it.manufacturer, model = it.model, name = it.name,
                    cablePath = it.cablePath, location = it.location, lat = it.lat, lon = it.lon,
                    cableModel = it.cableModel, length = it.length, commissionDate = it.commissionDate,
                    remark = it.remark, deviceType = it.deviceType,
                )
            },
            inspections = inspections.map {
                // Inspections keep their plan coordinates unprojected and refer to devices by
                // ledgerId rather than by name.
                PipelineExchangeV2.InspectionDto(
                    id = it.id, ledgerId = it.ledgerId, xMm = it.xMm, yMm = it.yMm, altMm = it.altMm,
                    faultType = it.faultType, severity = it.severity, description = it.description,
                    reporter = it.reporter, status = it.status, inspectionType = it.inspectionType,
                    inspectionDate = it.inspectionDate, photos = it.photos,
                    createdAt = it.createdAt, updatedAt = it.updatedAt,
                )
            },
            standards = standards.map {
                // Standards are copied field by field, without any renaming.
                PipelineExchangeV2.StandardDto(
                    id = it.id, category = it.category, title = it.title, content = it.content,
                    tags = it.tags, source = it.source,
                )
            },
        )
    }

    /**
     * 把平面毫米折线逐点经 [geoBridge] 换算为 WGS84 经纬度。
     * 折线为空、任一点坐标不足两个分量或任一点无法投影时，整条返回 null。
     */
    private fun geoPolyline(polyline: List<List<Long>>): List<PipelineExchangeV2.GeoPointDto>? {
        // An empty polyline yields null rather than an empty list.
        if (polyline.isEmpty()) return null
        val points = ArrayList<PipelineExchangeV2.GeoPointDto>(polyline.size)
        for (p in polyline) {
            // One short vertex drops the whole line, so partial geometry is never written;
            // [[0,0],[5]] gives null.
            if (p.size < 2) return null
            // Every vertex is projected at elevation 0, and components beyond the second are
            // ignored.
            val geo = geoBridge.planToWgs84(p[0], p[1], 0L) ?: return null
            points.add(PipelineExchangeV2.GeoPointDto(latDeg = geo.latDeg, lonDeg = geo.lonDeg))
        }
        // There is one point per vertex, in input order.
        return points
    }

    /** 生成交换文档并以 JSON 写到 [target] 文件，返回内容统计；任何异常都转为 IoError 失败。 */
    suspend fun export(target: File): Outcome<FullExchangeExportResult> = try {
        // The same ts feeds both the document's generatedAt and the returned generatedAtMs, so the
        // two always agree.
        val ts = now()
        val doc = document(ts)
        // Parent directories are created first, and a target with no parent skips this step; any
        // later write failure is caught below.
        target.parentFile?.mkdirs()
        // writeText replaces any existing file and writes UTF-8 by default.
        target.writeText(json.encodeToString(PipelineExchangeV2.serializer(), doc))
        // Counts come from the built document, and optional sections that are null count as 0.
        Outcome.Ok(
            FullExchangeExportResult(
                file = target,
                fileName = target.name,
                areaCount = doc.areas.size,
                nodeCount = doc.nodes.size,
                segmentCount = doc.segments.size,
                junctionCount = doc.junctions?.size ?: 0,
                ledgerCount = doc.ledger?.size ?: 0,
                inspectionCount = doc.inspections?.size ?: 0,
                standardCount = doc.standards?.size ?: 0,
                exportedAt = ts,
            ),
        )
    } catch (t: Throwable) {
        // t.message may be null, and in that case the failure carries no detail.
        Outcome.Failure(FailureReason("IoError", t.message))
    }

    /** 把毫秒时间戳格式化为 UTC 的 ISO-8601 字符串。 */
    private fun isoUtc(timestamp: Long): String {
        // A fresh formatter per call avoids sharing SimpleDateFormat's mutable state, and the
        // pattern keeps whole seconds only; 0 ms formats as "1970-01-01T00:00:00Z".
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        // Forcing UTC makes the trailing literal 'Z' true regardless of the device's time zone.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(timestamp))
    }

    // These constants are written into every document header to describe the frame of the
    // plan-millimetre coordinates; this class only emits TRANSFORM and does not apply it.
    private companion object {
        /** CGCS2000 / 高斯-克吕格 3° 分带 / 中央经线 108° / mm + 1985 国家高程基准。 */
        val COORDINATE_SYSTEM = PipelineExchangeV2.CoordinateSystem(
            type = "geo",
            geodetic = "CGCS2000",
            projection = "gauss-kruger",
            zone = "3-degree",
            centralMeridian = 108.0,
            falseEastingM = 500000L,
            unit = "mm",
            verticalDatum = "1985 国家高程基准",
        )

        /** 固定七参数转换常量。 */
        val TRANSFORM = PipelineExchangeV2.Transform(
            type = "7-parameter",
            params = listOf(-86.15, -16.82, 112.33, -1.836, 2.481, 1.359, 3.15e-06),
            note = "固定七参数：延安区域固定值（参考库 REGION_PARAMS），不实现参数求解器",
        )
    }


}
