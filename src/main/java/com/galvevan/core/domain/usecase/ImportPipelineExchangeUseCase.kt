/*
 * Imports a v1 pipeline exchange into the area and pipeline repositories. Every area name found in
 * areas, nodes or segments gets an id, and each area is upserted. Its nodes and segments are
 * rebuilt from the DTOs and passed to replaceForArea. The protected counts it returns are summed
 * into an ImportSummary, and every record shares one timestamp from now.
 */
package com.galvevan.core.domain.usecase

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.entity.NodeKind
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.exchange.EntityIds
import com.galvevan.core.domain.exchange.PipelineExchangeParser
import com.galvevan.core.domain.exchange.PipelineExchangeV1

/** 解析并导入 v1 管线交换结构。 */
class ImportPipelineExchangeUseCase(
    private val areaRepository: AreaRepository,
    private val pipelineRepository: PipelineRepository,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val parser = PipelineExchangeParser()

    /**
     * Parse failures are returned unchanged, so importExchange only runs on successfully parsed
     * input.
     */
    suspend fun import(text: String): Outcome<ImportSummary> =
        when (val parsed = parser.parse(text)) {
            is Outcome.Failure -> parsed
            is Outcome.Ok -> importExchange(parsed.value)
        }

    suspend fun importExchange(exchange: PipelineExchangeV1): Outcome<ImportSummary> {
        // An exchange with no areas, nodes or segments is rejected before any repository write.
        if (exchange.areas.isEmpty() && exchange.nodes.isEmpty() && exchange.segments.isEmpty()) {
            return Outcome.Failure(FailureReason("InvalidFormat", "交换文件不含任何数据"))
        }
        // One timestamp serves the whole import, so createdAt and updatedAt match across all
        // records written here.
        val t = now()
        // 收集所有片区名（含仅出现在 nodes/segments 中的）
        val areaIdByName = linkedMapOf<String, String>()
        // Explicit areas are inserted first, and linkedMapOf keeps first-seen order, so a name
        // repeated in nodes or segments reuses its id without moving.
        exchange.areas.forEach { areaIdByName.getOrPutName(it.name, it.description) }
        exchange.nodes.forEach { areaIdByName.getOrPutName(it.area, null) }
        exchange.segments.forEach { areaIdByName.getOrPutName(it.area, null) }

        val nodesByArea = exchange.nodes.groupBy { it.area }
        val segmentsByArea = exchange.segments.groupBy { it.area }
        var protectedCount = 0

        for ((areaName, areaId) in areaIdByName) {
            val areaDto = exchange.areas.firstOrNull { it.name == areaName }
            // Reading the stored area keeps its original createdAt, while a new area gets t.
            val existingArea = areaRepository.get(areaId)
            // upsert 片区：描述空时保留库内
            areaRepository.upsert(
                Area(
                    id = areaId,
                    name = areaName,
                    description = areaDto?.description ?: existingArea?.description,
                    createdAt = existingArea?.createdAt ?: t,
                    updatedAt = t,
                )
            )
            // Node ids derive from the area and node names, so reimporting the same names yields
            // the same ids, and unknown kinds become NodeKind.OTHER.
            val nodes = (nodesByArea[areaName] ?: emptyList()).map { dto ->
                PipelineNode(
                    id = EntityIds.node(areaName, dto.name),
                    areaId = areaId,
                    name = dto.name,
                    kind = toEnumOr(dto.kind, NodeKind.OTHER),
                    planXmm = dto.x.toLong(),
                    planYmm = dto.y.toLong(),
                    elevationMm = dto.elevation,
                    sourceRef = SOURCE,
                    importedAt = t,
                    updatedAt = t,
                )
            }
            // Segments are written without start or end node ids, and each polyline coordinate is
            // converted to Long.
            val segments = (segmentsByArea[areaName] ?: emptyList()).map { dto ->
                PipelineSegment(
                    id = EntityIds.segment(areaName, dto.name),
                    areaId = areaId,
                    name = dto.name,
                    medium = toEnumOr(dto.medium, Medium.OTHER),
                    startNodeId = null,
                    endNodeId = null,
                    planPolyline = dto.polyline.map { point -> point.map { it.toLong() } },
                    diameterMm = dto.diameter,
                    burialDepthMm = dto.burialDepth,
                    sourceRef = SOURCE,
                    importedAt = t,
                    updatedAt = t,
                )
            }
            // This runs once per collected area, passing empty lists when an area has no nodes or
            // segments in this exchange.
            protectedCount += pipelineRepository.replaceForArea(areaId, nodes, segments)
        }
        // The node and segment counts are exchange totals, not per-area results.
        return Outcome.Ok(
            ImportSummary(
                areaIds = areaIdByName.values.toList(),
                nodeCount = exchange.nodes.size,
                segmentCount = exchange.segments.size,
                protectedSegmentCount = protectedCount,
            )
        )
    }

    /** 无法识别的取值回退到 fallback。 */
    private inline fun <reified T : Enum<T>> toEnumOr(value: String, fallback: T): T =
        runCatching { enumValueOf<T>(value.uppercase()) }.getOrDefault(fallback)

    /**
     * Returns the id already mapped for name, or stores EntityIds.area(name) on first sight, so
     * "A" seen in areas and again in nodes maps once.
     */
    private fun MutableMap<String, String>.getOrPutName(name: String, desc: String?): String =
        getOrPut(name) { EntityIds.area(name) }

    companion object {
        /**
         * Tags every node and segment written by this import.
         */
        private const val SOURCE = "pipeline-exchange-v1"
    }
}
