/*
 * Drives the modeling screen end to end under Robolectric. It seeds an in-memory Room database
 * with one area, two wells and one 10 m segment, builds a ModelingViewModel on a single-thread
 * coroutine scope, and composes ModelingScreen into a bare ComponentActivity. Nodes are found by
 * text or content description through awaitNode, which idles the main looper and walks the
 * unmerged semantics tree breadth-first until a node matches or time runs out. Clicks and typing
 * invoke semantics actions directly instead of sending touches, and the view model's state is
 * polled with sleeps because its coroutines run on the executor thread.
 */
package com.galvevan.feature.modeling

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.data.RoomAreaRepository
import com.galvevan.core.data.RoomChangeLogRepository
import com.galvevan.core.data.RoomJunctionRepository
import com.galvevan.core.data.RoomPipelineRepository
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.entity.NodeKind
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The modeling screen opens on seeded Room data, lists the segments and shows the picked one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1200dp-h800dp")
class ModelingScreenTest {
    /**
     * JUnit creates a new instance for each test, so each test starts from an empty store;
     * tearDown closes it.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), PipelineDatabase::class.java).build()
    /**
     * A dedicated thread for the view model's coroutines, off the Robolectric main looper; it has
     * to be closed after the scope is cancelled.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    @After
    fun tearDown() {
        // Cancel first, so no coroutine is still using the dispatcher or the database when they
        // close below.
        scope.cancel()
        dispatcher.close()
        db.close()
    }

    @Test
    fun opensOnTheSegmentChooserAndShowsThePickedSegment() {
        val pipelines = RoomPipelineRepository(db)
        // Seeding blocks, so every row exists before the view model starts its first load.
        runBlocking {
            RoomAreaRepository(db).upsert(Area("a1", "North", createdAt = 1, updatedAt = 1))
            pipelines.insertNode(PipelineNode("n1", "a1", "J1", NodeKind.WELL, 0, 0, updatedAt = 1))
            // Node coordinates are in millimetres: n2 at 10_000 is the far end of the 10 m
            // segment.
            pipelines.insertNode(PipelineNode("n2", "a1", "J2", NodeKind.WELL, 10_000, 0, updatedAt = 1))
            // Each polyline row here is an [x, y] pair running from n1 to n2.
            pipelines.insertSegment(PipelineSegment("s1", "a1", "S1", Medium.WATER, "n1", "n2", listOf(listOf(0L, 0L), listOf(10_000L, 0L)), updatedAt = 1))
        }
        val vm = ModelingViewModel(
            RoomAreaRepository(db), pipelines, RoomJunctionRepository(db), RoomChangeLogRepository(db), scope = scope,
        )
        // setup() takes the activity through create, start and resume, so setContent has a window
        // to compose into.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ModelingScreen(vm, onBack = {}) }

        // No initial segment id is given to the view model, and the screen opens on the segment
        // chooser.
        assertTrue(awaitNode(activity) { it.text() == "选择要纠偏的管段" } != null)
        // The chooser row is matched by its content description, which begins with the segment
        // name.
        val row = awaitNode(activity) { it.description().startsWith("选段：S1") }!!
        // Invoking the OnClick action runs the row's click handler without any pointer input.
        row.config[SemanticsActions.OnClick].action!!.invoke()

        // The top bar names the picked segment, and the plan canvas and the panel's tabs are shown.
        assertTrue(awaitNode(activity) { it.text().startsWith("S1 · ") } != null)
        assertTrue(awaitNode(activity) { it.description().startsWith("纠偏画布：段 S1") } != null)
        assertTrue(awaitNode(activity) { it.text() == ModelingTab.ATTRIBUTES.label } != null)
        // The attribute tab takes the depth in millimetres, as its label says, and saves it.
        vm.setTab(ModelingTab.ATTRIBUTES)
        // The depth field is the node that accepts SetText and has a child carrying the depth
        // label, which keeps other text fields out of the match.
        val depth = awaitNode(activity) { n -> SemanticsActions.SetText in n.config && n.children.any { it.text() == "埋深（mm）" } }!!
        // SetText delivers "900" as if it had been typed.
        depth.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("900"))
        // The label's text node has no click action of its own, so the click goes to its parent.
        awaitNode(activity) { it.text() == "保存属性" }!!.parent!!.config[SemanticsActions.OnClick].action!!.invoke()
        // Polls for up to 200 × 50 ms = 10 s. On timeout the loop just ends, so the repository
        // check below is what fails.
        repeat(200) { if (vm.state.value.message != "属性已保存") Thread.sleep(50) }
        // Reading the row back from Room proves the depth was persisted and not only shown.
        assertEquals(900, runBlocking { pipelines.segmentById("s1") }!!.burialDepthMm)
        vm.setViewMode(ModelingViewMode.SCENE)
        // Switching to the scene mode shows a view with its own description prefix in place of the
        // plan canvas.
        assertTrue(awaitNode(activity) { it.description().startsWith("三维叠加视图：段 S1") } != null)
    }

    /**
     * Joins all Text entries of a node into one string, empty when there is none, so matchers
     * compare without null checks.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString("").orEmpty()
    private fun SemanticsNode.description() = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("").orEmpty()

    /** Idles the main looper until a node matches, for up to ten seconds. */
    private fun awaitNode(activity: ComponentActivity, match: (SemanticsNode) -> Boolean): SemanticsNode? {
        // The Compose root is found by walking the view tree; !! fails at once if setContent
        // attached none.
        val root = findRoot(activity.window.decorView)!!
        // 500 rounds with a 20 ms sleep each give an upper bound of about 10 s, plus idling time.
        repeat(500) {
            // Idling the main looper lets recomposition and main-thread state collection catch up
            // before each scan.
            shadowOf(Looper.getMainLooper()).idle()
            // The tree is read again each round because it changes between rounds. The unmerged
            // tree exposes label nodes inside merged rows on their own.
            val nodes = ArrayDeque(listOf(root.semanticsOwner.unmergedRootSemanticsNode))
            while (nodes.isNotEmpty()) {
                val node = nodes.removeFirst()
                // Breadth-first order, so a shallower match is returned before a deeper one.
                if (match(node)) return node
                nodes.addAll(node.children)
            }
            // Gives the view model's executor thread time to publish new state.
            Thread.sleep(20)
        }
        // Null after the timeout; callers either assert non-null or use !!.
        return null
    }

    /**
     * Depth-first search that returns the first view implementing RootForTest, or null when none
     * does.
     */
    private fun findRoot(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRoot(g.getChildAt(it)) } }
}
