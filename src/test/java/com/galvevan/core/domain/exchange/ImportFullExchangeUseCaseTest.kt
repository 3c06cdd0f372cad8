/*
 * Drives ImportFullExchangeUseCase against in-memory repository fakes and checks that each v2 DTO
 * lands on its entity. Areas are created from the area names on nodes and segments, and ids come
 * from EntityIds. The fakes write into the test's own lists and maps, so the assertions read back
 * exactly what the use case stored. Repository methods that the import does not need throw, so any
 * call to one of them fails the test.
 */
package com.galvevan.core.domain.exchange

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.LedgerInspectionRepository
import com.galvevan.core.domain.contract.LedgerRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.LedgerDevice
import com.galvevan.core.domain.entity.LedgerInspection
import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.entity.NodeKind
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.usecase.ImportFullExchangeUseCase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ImportFullExchangeUseCaseTest {
    /**
     * Backing stores shared by the fakes and the assertions; JUnit creates a fresh test instance
     * per test, so they start empty each time.
     */
    private val areas = mutableMapOf<String, Area>()
    private val nodes = mutableListOf<PipelineNode>()
    private val segments = mutableListOf<PipelineSegment>()
    private val devices = mutableListOf<LedgerDevice>()
    private val inspections = mutableListOf<LedgerInspection>()

    /**
     * Areas are keyed by id, and findByName returns the first area whose name matches.
     */
    private val areaRepo = object : AreaRepository {
        override suspend fun get(id: String) = areas[id]
        override suspend fun findByName(name: String) = areas.values.firstOrNull { it.name == name }
        override suspend fun list() = areas.values.toList()
        override suspend fun upsert(area: Area) { areas[area.id] = area }
    }
    /**
     * replaceForArea appends instead of replacing, and its returned count is always 1 whatever it
     * was given.
     */
    private val pipelineRepo = object : PipelineRepository {
        override suspend fun replaceForArea(areaId: String, nodes: List<PipelineNode>, segments: List<PipelineSegment>): Int {
            // The qualified this refers to the test's lists, because the parameters shadow them.
            this@ImportFullExchangeUseCaseTest.nodes += nodes
            this@ImportFullExchangeUseCaseTest.segments += segments
            return 1
        }
        override suspend fun nodesOf(areaId: String) = nodes.filter { it.areaId == areaId }
        override suspend fun segmentsOf(areaId: String) = segments.filter { it.areaId == areaId }
        override suspend fun segmentById(id: String) = segments.firstOrNull { it.id == id }
        override suspend fun nodeById(id: String) = nodes.firstOrNull { it.id == id }
        // error() throws IllegalStateException, so an unexpected call from the import aborts the
        // test.
        override suspend fun insertSegment(segment: PipelineSegment) = error("unused")
        override suspend fun deleteSegment(id: String) = error("unused")
        override suspend fun upsertNodeAttributes(node: PipelineNode) = error("unused")
        override suspend fun upsertSegmentGeometry(segment: PipelineSegment) = error("unused")
        override suspend fun upsertSegmentAttributes(segment: PipelineSegment) = error("unused")
    }
    /**
     * upsertAll appends, so an item with a repeated id would be stored twice instead of merged.
     */
    private val ledgerRepo = object : LedgerRepository {
        override suspend fun upsertAll(items: List<LedgerDevice>) { devices += items }
        override suspend fun get(id: String) = devices.firstOrNull { it.id == id }
        override suspend fun listByCircuit(circuit: String) = devices.filter { it.circuit == circuit }
        override suspend fun list() = devices.toList()
    }
    private val inspectionRepo = object : LedgerInspectionRepository {
        override suspend fun upsertAll(items: List<LedgerInspection>) { inspections += items }
        override suspend fun listOfDevice(ledgerId: String) = inspections.filter { it.ledgerId == ledgerId }
        // recent returns the first limit items in insertion order.
        override suspend fun recent(limit: Int) = inspections.take(limit)
        override suspend fun all() = inspections.toList()
    }

    @Test
    fun importMapsEveryDtoOntoItsEntityUnderNameDerivedIds() = runBlocking {
        // A fixed clock of 42L keeps any timestamps written by the import deterministic.
        val useCase = ImportFullExchangeUseCase(areaRepo, pipelineRepo, ledgerRepo, inspectionRepo, now = { 42L })
        // The node sits in one area and the segment in another, so the import must create two
        // areas.
        val result = useCase.import(
            """{"format":"pipeline-exchange-v2","version":2,
               "nodes":[{"name":"J1","area":"北区","kind":"valve","x":1500,"y":-2500,"elevation":1200,"revision":3}],
               "segments":[{"name":"S1","area":"南区","medium":"gas","polyline":[[0,0],[1000,0]],"diameter":300,"burialDepth":900}],
               "ledger":[{"id":"d1","circuit":"L1","seq":1,"name":"甲站","lat":35.5,"lon":109.2}],
               "inspections":[{"id":"i1","ledgerId":"d1","inspectionType":"日常","photos":["a.jpg"]}]}""",
        )
        val summary = (result as Outcome.Ok).value
        // The expected counts are nodes, segments, ledger rows, inspections, then
        // protectedSegmentCount, which is asserted as 2.
        assertEquals(listOf(1, 1, 1, 1, 2), listOf(summary.nodeCount, summary.segmentCount, summary.ledgerCount, summary.inspectionCount, summary.protectedSegmentCount))
        assertEquals(setOf("北区", "南区"), areas.values.map { it.name }.toSet())
        val n = nodes.single()
        // The test recomputes ids from the same area and node names and expects them to match, so
        // ids depend only on those names.
        assertEquals(EntityIds.node("北区", "J1"), n.id)
        assertEquals(EntityIds.area("北区"), n.areaId)
        // x and y pass through unchanged into the plan millimetre fields as Long values.
        assertEquals(listOf(1500L, -2500L), listOf(n.planXmm, n.planYmm))
        // The lower-case kind "valve" maps to NodeKind.VALVE.
        assertEquals(NodeKind.VALVE, n.kind)
        assertEquals(1200, n.elevationMm)
        // The DTO revision becomes the node's syncBaseRevision.
        assertEquals(3, n.syncBaseRevision)
        val s = segments.single()
        assertEquals(Medium.GAS, s.medium)
        // Each [x, y] pair of the polyline becomes a list of Long values.
        assertEquals(listOf(listOf(0L, 0L), listOf(1000L, 0L)), s.planPolyline)
        // diameter and burialDepth land on the millimetre fields unchanged.
        assertEquals(listOf(300, 900), listOf(s.diameterMm, s.burialDepthMm))
        assertEquals(35.5, devices.single().lat!!, 0.0)
        assertEquals("日常", inspections.single().inspectionType)
    }
}
