/*
 * Exercises the topology view model on an in-memory Room database that starts empty. The @Before
 * builds the four Room repositories and wires them into the view model with a reader for the full
 * exchange asset. It then waits for the first load to finish without data, imports, waits for the
 * import message and segments, and sets a 1000×800 viewport. Tests assert on state right after
 * each call, covering tap selection, the circuit filter, zoom and fit, node focus and the route
 * menu.
 */
package com.galvevan.feature.pipeline.topology

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.data.RoomAreaRepository
import com.galvevan.core.data.RoomLedgerInspectionRepository
import com.galvevan.core.data.RoomLedgerRepository
import com.galvevan.core.data.RoomPipelineRepository
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.domain.search.PointSearchIndex
import com.galvevan.core.domain.usecase.ImportFullExchangeUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The topology view model over an empty Room database, filled from the shipped full-data asset. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TopologyViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * In memory, so every test starts from an empty database. It is closed in close().
     */
    private val db = Room.inMemoryDatabaseBuilder(app, PipelineDatabase::class.java).build()
    /**
     * SupervisorJob keeps one failed child from cancelling the others. The scope is cancelled in
     * close() before the database.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var vm: TopologyViewModel

    private fun state() = vm.state.value

    /**
     * A state flow replays its current value, so first(predicate) returns at once if the state
     * already matches. Otherwise it fails after 20 s.
     */
    private fun await(predicate: (TopologyViewModel.UiState) -> Boolean) = runBlocking {
        withTimeout(20_000) { vm.state.first(predicate) }
    }

    @Before
    fun importSeed() {
        val areas = RoomAreaRepository(db)
        val pipeline = RoomPipelineRepository(db)
        val ledger = RoomLedgerRepository(db)
        val inspections = RoomLedgerInspectionRepository(db)
        vm = TopologyViewModel(
            ledgerRepository = ledger,
            importFullUseCase = ImportFullExchangeUseCase(areas, pipeline, ledger, inspections),
            fullAssetReader = { app.assets.open("exchange/pipeline-full-v2.json").bufferedReader().use { it.readText() } },
            scope = scope,
            ledgerInspectionRepository = inspections,
            pipelineRepository = pipeline,
            areaRepository = areas,
        )
        // hasData being false confirms the database was empty before the import.
        assertFalse(await { !it.loading }.hasData)
        vm.importFullData()
        // onDataLoaded publishes the counts before applyDataView publishes the drawables.
        await { !it.loading && it.message?.startsWith("导入完成") == true && it.segments.isNotEmpty() }
        // Tap and focus checks use screen coordinates in this viewport. Focus centres a node at x
        // = 500, half its width.
        vm.onViewportChanged(1000, 800)
    }

    @After
    fun close() {
        scope.cancel()
        db.close()
    }

    @Test
    fun fullImportFillsTheEmptyDatabaseAndTheView() {
        // The counts come from the shipped full-data asset.
        assertEquals("导入完成：4 条台账、3 段管线", state().message)
        assertTrue(state().hasData)
        assertEquals(listOf("172虎尾线路"), state().options)
        assertEquals(3, state().segments.size)
        assertNotNull(state().transform)
    }

    @Test
    fun tapSelectsTheSegmentWithinToleranceAndAMissClears() {
        val segment = state().segments.first()
        val t = TopologyViewModel.effectiveTransform(state())!!
        // Taps the midpoint of the first segment, mapped through the effective transform to screen
        // coordinates. 12.0 is the tolerance passed to select.
        val x = t.applyX((segment.from.x + segment.to.x) / 2)
        val y = t.applyZ((segment.from.z + segment.to.z) / 2)
        vm.select(x, y, 12.0)
        assertEquals(segment.id, state().selection?.segmentId)
        assertEquals("172虎尾线路", state().selection?.circuit)
        // A point far outside the drawing selects nothing, and the earlier selection is cleared.
        vm.select(-5000.0, -5000.0, 12.0)
        assertNull(state().selection)
    }

    @Test
    fun circuitFilterHidesAndRestoresSegmentsAndDropsHiddenSelection() {
        val all = state().segments.size
        // Selecting first lets the test check that hiding the circuit drops the selection too.
        vm.selectRouteSection(state().segments.first().id)
        // With only one circuit, toggling it hides every segment.
        vm.toggleCircuit("172虎尾线路")
        assertTrue(state().segments.isEmpty())
        assertNull(state().selection)
        vm.selectAllCircuits()
        assertEquals(all, state().segments.size)
    }

    @Test
    fun zoomIsClampedAndFitAllResetsTheViewport() {
        // A factor of 100 around (500, 400) goes past the limit, so zoom stops at MAX_ZOOM.
        vm.onZoom(100.0, 500.0, 400.0)
        assertEquals(TopologyViewModel.MAX_ZOOM, state().zoom, 1e-9)
        vm.onPan(30.0, -20.0)
        // The pan is applied first so that fitAll's reset of both zoom and pan is visible.
        vm.fitAll()
        assertEquals(1.0, state().zoom, 1e-9)
        assertEquals(0.0, state().panX, 1e-9)
        assertNotNull(state().transform)
    }

    @Test
    fun pointSearchFindsANodeAndFocusCentresOnIt() {
        // Looks up the node by name in the search index, then takes the first drawn node whose id
        // is among the hits.
        val hit = PointSearchIndex.of(state().searchPoints).search("虎尾1号环网柜")
        val node = state().nodes.first { n -> hit.any { it.id == n.id } }
        vm.focusNode(node.id)
        assertEquals(node.id, state().selectedNodeId)
        assertTrue(state().zoom >= TopologyViewModel.FOCUS_MIN_ZOOM)
        val t = TopologyViewModel.effectiveTransform(state())!!
        assertEquals(500.0, t.applyX(node.position!!.x), 1e-6)
        // An unknown id sets a message instead of throwing.
        vm.focusNode("no-such-node")
        assertEquals("该点不在拓扑视图", state().message)
    }

    @Test
    fun routeMenuListsEverySegmentAndSelectsASection() {
        val menu = state().menu
        assertEquals(listOf("172虎尾线路"), menu.lines.map { it.label })
        assertEquals(state().segments.size, menu.sectionCount)
        val section = menu.lines.first().sections.last()
        vm.selectRouteSection(section.id)
        assertEquals(section.id, state().selection?.segmentId)
        // An unknown section id sets this message in the same way.
        vm.selectRouteSection("missing")
        assertEquals("该区段不在拓扑视图", state().message)
    }
}
