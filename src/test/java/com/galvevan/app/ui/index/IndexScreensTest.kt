/*
 * Composes HomeFieldScreen and SearchFieldScreen over a TopologyViewModel whose in-memory Room
 * database is filled from the shipped full-data exchange asset. On home, the test waits for a map
 * transform, computes the canvas position of the last segment's midpoint and taps it, expecting
 * that segment's sheet. On search, it types a query that narrows three sections to one, then picks
 * the row from the list, expecting the same selection.
 */
package com.galvevan.app.ui.index

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.data.RoomAreaRepository
import com.galvevan.core.data.RoomLedgerInspectionRepository
import com.galvevan.core.data.RoomLedgerRepository
import com.galvevan.core.data.RoomPipelineRepository
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.domain.usecase.ImportFullExchangeUseCase
import com.galvevan.feature.pipeline.topology.TopologyViewModel
import com.galvevan.testing.withHostActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Home and search on the seeded data: home shows the seeded segments and a tap opens the segment's
 * workface sheet; on search a query narrows the sections and picking one from the list selects it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w800dp-h1280dp-mdpi")
class IndexScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withHostActivity(compose)

    /**
     * Each test instance gets a new in-memory database, closed after each test, so the seed import
     * always starts from empty tables.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, PipelineDatabase::class.java).build()

    @After fun close() = db.close()

    /** The view model's load resumes on the main looper, which only runs while the rule idles it. */
    private fun awaitState(vm: TopologyViewModel, done: (TopologyViewModel.UiState) -> Boolean) {
        // Polls every 10 ms for up to 20 seconds. Each round idles the compose rule so the main
        // looper can deliver the view model's results. The timeout message carries the last state
        // seen.
        val end = System.currentTimeMillis() + 20_000
        while (!done(vm.state.value)) {
            check(System.currentTimeMillis() < end) { "timed out at ${vm.state.value}" }
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    /** The shipped full-data asset imported into the empty database, and a view model over it. */
    private fun seededViewModel(): TopologyViewModel {
        val ledger = RoomLedgerRepository(db)
        val inspections = RoomLedgerInspectionRepository(db)
        val areas = RoomAreaRepository(db)
        val pipeline = RoomPipelineRepository(db)
        // The import finishes before the view model exists, so its first load already sees the
        // seeded rows.
        runBlocking {
            ImportFullExchangeUseCase(areas, pipeline, ledger, inspections)
                .import(app.assets.open("exchange/pipeline-full-v2.json").bufferedReader().use { it.readText() })
        }
        return TopologyViewModel(
            ledgerRepository = ledger,
            ledgerInspectionRepository = inspections,
            pipelineRepository = pipeline,
            areaRepository = areas,
        )
    }

    @Test
    fun showsTheSeededSegmentsAndTapOpensTheSegmentSheet() {
        val vm = seededViewModel()
        compose.setContent {
            // The six leading callbacks are no-ops; only the view model matters here.
            HomeFieldScreen({}, {}, {}, {}, {}, {}, viewModel = vm)
        }
        // A non-null transform means the data has loaded and the map can convert plan coordinates
        // to pixels.
        awaitState(vm) { it.transform != null }
        compose.onNodeWithText("黄陵县现场管线 · 3 段").assertExists()
        compose.onNodeWithText("点选地图上的管段").assertExists()

        // The middle of the last segment, in canvas pixels (the canvas fills the screen).
        val state = vm.state.value
        val segment = state.segments.last()
        // At mdpi one dp is one pixel, so the transform's canvas pixels work directly as touch
        // offsets. applyX maps plan x, and applyZ maps plan z, onto the screen's x and y.
        val t = TopologyViewModel.effectiveTransform(state)!!
        val tap = Offset(
            t.applyX((segment.from.x + segment.to.x) / 2).toFloat(),
            t.applyZ((segment.from.z + segment.to.z) / 2).toFloat(),
        )
        compose.onRoot().performTouchInput { click(tap) }
        awaitState(vm) { it.selection != null }
        compose.onNodeWithText("CBL-172-03").assertExists()
        // The sheet shows the segment's id and a summary naming its line, both end nodes and its
        // length.
        compose.onNodeWithText("线路 172虎尾线路 · 上游 虎尾2号分支箱 → 下游 虎尾村箱变 · 段长 139.3 m").assertExists()
    }

    @Test
    fun queryNarrowsTheListAndPickingARowSelectsTheSection() {
        val vm = seededViewModel()
        compose.setContent {
            SearchFieldScreen({}, {}, {}, {}, {}, {}, guide = null, viewModel = vm)
        }
        // Waiting for three sections ensures the query narrows a loaded list.
        awaitState(vm) { it.menu.sectionCount == 3 }
        compose.onNodeWithText("3 个结果").assertExists()
        // The search field is the node found by its set-text action.
        compose.onNode(hasSetTextAction()).performTextInput("箱变")
        compose.onNodeWithText("1 个结果").assertExists()
        // The result row is picked from the list view, which is reached through its tab.
        compose.onNodeWithText("列表").performClick()
        compose.onNodeWithText("虎尾2号分支箱 → 虎尾村箱变").performClick()
        awaitState(vm) { it.selection != null }
        // Picking the row selects the same segment the home tap reached.
        compose.onNodeWithText("CBL-172-03").assertExists()
    }
}
