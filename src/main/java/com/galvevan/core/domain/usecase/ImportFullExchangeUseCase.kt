/*
 * Reads an exchange document, either as text to parse or as a parsed object, and writes its areas,
 * pipeline nodes and segments, ledger devices and inspections through the repositories inside one
 * transactionRunner block. Area ids are derived from area names gathered from the area list and
 * from every node and segment. This means an area named only by a node is still created. Each area
 * is upserted and then gets its nodes and segments in one replaceForArea call. Devices and
 * inspections are upserted in bulk after all areas.
 */
package com.galvevan.core.domain.usecase

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.LedgerInspectionRepository
import com.galvevan.core.domain.contract.LedgerRepository
import com.galvevan.core.domain.contract.PassThroughTransactionRunner
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.contract.TransactionRunner
import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.LedgerDevice
import com.galvevan.core.domain.entity.LedgerInspection
import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.entity.NodeKind
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.exchange.EntityIds
import com.galvevan.core.domain.exchange.PipelineExchangeV2
import com.galvevan.core.domain.exchange.PipelineExchangeV2Parser

/**
 * 全量数据交换导入用例（管线 + 台账 + 巡查）。按 ID upsert，单事务。
 * 不导入路线；台账与巡查的照片仅作为路径字符串导入。
 */
public class ImportFullExchangeUseCase(
    private val areaRepository: AreaRepository,
    private val pipelineRepository: PipelineRepository,
    private val ledgerRepository: LedgerRepository,
    private val ledgerInspectionRepository: LedgerInspectionRepository,
    private val transactionRunner: TransactionRunner = PassThroughTransactionRunner,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // One parser is created per use case instance and reused by every import call.
    private val parser = PipelineExchangeV2Parser()

    // A parse Failure is returned unchanged before the transaction runner is ever invoked.
    public suspend fun import(text: String): Outcome<FullImportSummary> =
        when (val p = parser.parse(text)) {
            is Outcome.Failure -> p
            is Outcome.Ok -> importExchange(p.value)
        }

    // Callers holding an already parsed exchange enter here. Every repository write happens inside
    // this one runner block.
    public suspend fun importExchange(exchange: PipelineExchangeV2): Outcome<FullImportSummary> =
        transactionRunner.run { importExchangeInTransaction(exchange) }

    private suspend fun importExchangeInTransaction(exchange: PipelineExchangeV2): Outcome<FullImportSummary> {
        // The ledger, inspection and standard lists may be null. Each is read as empty.
        val ledgerDtos = exchange.ledger.orEmpty()
        val inspectionDtos = exchange.inspections.orEmpty()
        val standardDtos = exchange.standards.orEmpty()
        // This check rejects a document with nothing in it before any repository is touched.
        if (exchange.areas.isEmpty() && exchange.nodes.isEmpty() && exchange.segments.isEmpty() &&
            ledgerDtos.isEmpty() && inspectionDtos.isEmpty() && standardDtos.isEmpty()
        ) {
            return Outcome.Failure(FailureReason("InvalidFormat", "交换文件不含任何数据"))
        }
        // The clock is read once, so every record created in this import shares the same
        // timestamp.
        val now = now()
        // The linked map keeps first-seen order, and ids are derived once per name. For example,
        // areas [A] plus a node in B gives {A, B}, and both are processed.
        val areaIds = linkedMapOf<String, String>()
        fun ensureArea(name: String): String = areaIds.getOrPut(name) { EntityIds.area(name) }
        exchange.areas.forEach { ensureArea(it.name) }
        exchange.nodes.forEach { ensureArea(it.area) }
        exchange.segments.forEach { ensureArea(it.area) }

        // Nodes and segments are grouped by area name, keeping their input order within each
        // group.
        val nodesByArea = linkedMapOf<String, MutableList<PipelineExchangeV2.NodeDto>>()
        exchange.nodes.forEach { nodesByArea.getOrPut(it.area) { mutableListOf() }.add(it) }
        val segmentsByArea = linkedMapOf<String, MutableList<PipelineExchangeV2.SegmentDto>>()
        exchange.segments.forEach { segmentsByArea.getOrPut(it.area) { mutableListOf() }.add(it) }

        // Sum of the counts reported by replaceForArea over all areas.
        var replacedCount = 0
        // Every collected area is processed, even one with no nodes or segments. Such an area
        // still gets replaceForArea with empty lists.
        for ((areaName, areaId) in areaIds) {
            // If a name repeats, the first DTO wins. Areas known only through nodes or segments
            // have no DTO, so their description falls back to the stored one.
            val areaDto = exchange.areas.firstOrNull { it.name == areaName }
            // The stored area is read before the upsert, so a re-import keeps the original
            // createdAt.
            val existingArea = areaRepository.get(areaId)
            areaRepository.upsert(
                Area(
                    id = areaId,
                    name = areaName,
                    description = areaDto?.description ?: existingArea?.description,
                    createdAt = existingArea?.createdAt ?: now,
                    updatedAt = now,
                ),
            )
            // Ids come from the area name plus the node name, so re-importing the same pair yields
            // the same id. Missing x or y becomes 0, an unknown kind becomes OTHER, and a missing
            // revision becomes 0.
            val nodes = nodesByArea[areaName].orEmpty().map { dto ->
                PipelineNode(
                    id = EntityIds.node(areaName, dto.name),
                    areaId = areaId,
                    name = dto.name,
                    kind = dto.kind.toEnumOr(NodeKind.OTHER),
                    planXmm = dto.x ?: 0L,
                    planYmm = dto.y ?: 0L,
                    elevationMm = dto.elevation,
                    sourceRef = "pipeline-exchange-v2",
                    importedAt = now,
                    updatedAt = now,
                    syncBaseRevision = dto.revision ?: 0,
                )
            }
            val segments = segmentsByArea[areaName].orEmpty().map { dto ->
                PipelineSegment(
                    id = EntityIds.segment(areaName, dto.name),
                    areaId = areaId,
                    name = dto.name,
                    medium = dto.medium.toEnumOr(Medium.OTHER),
                    startNodeId = null,
                    endNodeId = null,
                    planPolyline = dto.polyline,
                    diameterMm = dto.diameter,
                    burialDepthMm = dto.burialDepth,
                    sourceRef = "pipeline-exchange-v2",
                    importedAt = now,
                    updatedAt = now,
                )
            }
            // The Int returned by replaceForArea for each area is added to the running total.
            replacedCount += pipelineRepository.replaceForArea(areaId, nodes, segments)
        }

        // Devices keep the ids given in the document, so upsertAll matches existing rows by those
        // ids.
        val devices = ledgerDtos.map { dto ->
            LedgerDevice(
                id = dto.id,
                circuit = dto.circuit,
                seq = dto.seq,
                no = dto.no,
                manufacturer = dto.manufacturer,
                model = dto.model,
                name = dto.name,
                cablePath = dto.cablePath,
                location = dto.location,
                lat = dto.lat,
                lon = dto.lon,
                cableModel = dto.cableModel,
                length = dto.length,
                commissionDate = dto.commissionDate,
                remark = dto.remark,
                deviceType = dto.deviceType,
            )
        }
        ledgerRepository.upsertAll(devices)

        // Inspections keep createdAt and updatedAt from the document rather than the shared clock
        // value.
        val inspections = inspectionDtos.map { dto ->
            LedgerInspection(
                id = dto.id,
                ledgerId = dto.ledgerId,
                xMm = dto.xMm,
                yMm = dto.yMm,
                altMm = dto.altMm,
                faultType = dto.faultType,
                severity = dto.severity,
                description = dto.description,
                reporter = dto.reporter,
                status = dto.status,
                inspectionType = dto.inspectionType,
                inspectionDate = dto.inspectionDate,
                photos = dto.photos,
                createdAt = dto.createdAt,
                updatedAt = dto.updatedAt,
            )
        }
        ledgerInspectionRepository.upsertAll(inspections)

        // The node and segment counts are the document's list sizes, standards are not imported (0),
        // and protectedSegmentCount receives the replaceForArea total.
        return Outcome.Ok(
            FullImportSummary(
                segmentCount = exchange.segments.size,
                nodeCount = exchange.nodes.size,
                ledgerCount = devices.size,
                inspectionCount = inspections.size,
                standardCount = 0,
                protectedSegmentCount = replacedCount,
            ),
        )
    }

    // The text is upper-cased without regard to locale before the lookup. For example, "abc" is
    // looked up as "ABC", and if no constant has that name, the exception is caught and the
    // fallback is returned.
    private inline fun <reified T : Enum<T>> String.toEnumOr(fallback: T): T =
        runCatching { enumValueOf<T>(uppercase()) }.getOrDefault(fallback)
}
