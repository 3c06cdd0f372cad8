/*
 * Covers PreviewViewModel on the demo exchange. seed imports the bundled JSON into a fresh
 * in-memory database before each test. loaded builds a view model on that data and waits on the
 * main looper until loading ends with a scene. The tests cover kind, medium and depth filters on
 * renderItems, picking through the camera projection, display preferences that outlive a view
 * model, saving an edited geometry, lookup by segment name, the depth profile and cross section
 * built from scene items, and the handle hit test with its ground-plane round trip.
 */
package com.galvevan.feature.pipeline.preview

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.data.RoomAreaRepository
import com.galvevan.core.data.RoomPipelineRepository
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.preview.PreviewEditSnapshot
import com.galvevan.core.domain.preview.buildCrossSection
import com.galvevan.core.domain.preview.buildDepthProfile
import com.galvevan.core.domain.preview.pickGround
import com.galvevan.core.domain.preview.project
import com.galvevan.core.domain.preview.screenToRay
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.usecase.ImportPipelineExchangeUseCase
import com.galvevan.core.gl.PipeRenderMode
import com.galvevan.feature.pipeline.awaitMain
import kotlinx.coroutines.runBlocking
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

/** The preview's rules on the demo exchange imported into Room (the area path, no asset scene). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreviewViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(app, PipelineDatabase::class.java).build()
    /**
     * One shared instance, so a second view model in the same test starts from the first one's
     * settings.
     */
    private val prefs = InMemoryPreviewDisplayPreferences()
    /**
     * Reads the asset each time it is called; it is used both by seed and by the view model.
     */
    private val demo = suspend { app.assets.open("demo-pipeline-exchange-v1.json").use { it.bufferedReader().readText() } }
    private val import = ImportPipelineExchangeUseCase(RoomAreaRepository(db), RoomPipelineRepository(db))

    /**
     * Seeding blocks, so the first load already finds the imported area.
     */
    @Before fun seed() { runBlocking { import.import(demo()) } }
    @After fun close() = db.close()

    private fun loaded(): PreviewViewModel {
        val vm = PreviewViewModel(RoomAreaRepository(db), RoomPipelineRepository(db), import, demo, displayPreferences = prefs)
        // Waits for the scene as well as the end of loading.
        awaitMain(read = { vm.state.value }) { !it.loading && it.scene != null }
        return vm
    }

    @Test
    fun loadsTheAreaSceneAndFiltersByKindMediumAndDepth() {
        val vm = loaded()
        val s = vm.state.value
        assertEquals(listOf("A 区综合管廊"), s.areas.map { it.name })
        assertTrue(s.renderItems.any { it.kind == SceneKind.TUBE })
        // Every medium is visible at the start.
        assertEquals(s.mediumOptions.toSet(), s.visibleMediums)

        // Toggling TUBE twice restores it, so the medium check below starts from the full set.
        vm.toggleKind(SceneKind.TUBE)
        assertTrue(vm.state.value.renderItems.none { it.kind == SceneKind.TUBE })
        vm.toggleKind(SceneKind.TUBE)

        val medium = s.mediumOptions.first()
        vm.toggleMedium(medium)
        assertTrue(vm.state.value.renderItems.none { it.meta?.medium == medium })
        vm.toggleMedium(medium)

        vm.setDepthRange(0.0, 1.0)
        assertEquals(0.0..1.0, vm.state.value.depthRangeM)
        // Items without a depth count as -1, which lies outside 0..1. all() therefore also
        // requires every remaining item to have a depth in range.
        assertTrue(vm.state.value.renderItems.all { (it.meta?.depthM ?: -1.0) in 0.0..1.0 })
    }

    @Test
    fun tapOnATubePicksItAndAMissSaysSo() {
        val vm = loaded()
        vm.onViewportChanged(800, 600)
        // The viewport change refits the camera asynchronously. The fit counts as done once the
        // distance has moved away from 100 m.
        val s = awaitMain(read = { vm.state.value }) { it.camera.distanceM != 100.0 }
        val tube = s.renderItems.first { it.kind == SceneKind.TUBE && it.points.size >= 2 }
        val a = tube.points[0]; val b = tube.points[1]
        // The midpoint of the first tube leg, in scene coordinates, is projected to pixels for the
        // tap.
        val mid = a.copy(x = (a.x + b.x) / 2, y = (a.y + b.y) / 2, z = (a.z + b.z) / 2)
        val p = s.camera.project(mid, 800.0, 600.0)

        vm.select(p.pxX, p.pxY, 800.0, 600.0, null)
        val hit = vm.state.value
        assertNotNull(hit.selected)
        assertTrue(hit.selectedMeta!!.contains("管段："))

        // The pixel (1, 1) hits nothing, so the selection is cleared and a miss message is set.
        vm.select(1.0, 1.0, 800.0, 600.0, null)
        assertNull(vm.state.value.selected)
        assertTrue(vm.state.value.message!!.startsWith("拾取：未命中"))
    }

    @Test
    fun displayPreferencesAreKeptForTheNextViewModel() {
        val vm = loaded()
        vm.setVerticalScale(5.0)
        vm.toggleGround()
        vm.setOpacity(0.1f)
        vm.setPipeRenderMode(PipeRenderMode.WIRE)

        // The next view model reads the same prefs; opacity set to 0.1 comes back as 0.3.
        val next = loaded().state.value
        assertEquals(5.0, next.renderConfig.verticalScale, 0.0)
        assertFalse(next.renderConfig.groundVisible)
        assertEquals(0.3f, next.renderConfig.opacity)
        assertEquals(PipeRenderMode.WIRE, next.pipeRenderMode)
    }

    @Test
    fun savedInlineEditReplacesTheSegmentInThePreview() {
        val vm = loaded()
        val name = vm.state.value.scene!!.items.first { it.kind == SceneKind.TUBE }.meta!!.segmentName!!
        // Diameter 400 mm and depth 1500 mm, which appears below as 1.5 m.
        vm.applyEditedGeometry(name, listOf(PlanPoint(0, 0, 0), PlanPoint(10_000, 5_000, 0)), 400, 1500L)

        val s = vm.state.value
        val edited = s.scene!!.items.first { it.meta?.segmentName == name }
        assertEquals(400, edited.meta!!.diameterMm)
        assertEquals(1.5, edited.meta!!.depthM!!, 1e-9)
        // The edited item becomes the selection.
        assertEquals(edited.id, s.selected!!.itemId)
        assertEquals("几何已保存并更新预览", s.message)

        vm.applyEditedGeometry("no-such", listOf(PlanPoint(0, 0, 0)), null, null)
        // An unknown name leaves the preview as it was and says so.
        assertEquals("几何已保存，但预览中未找到管段「no-such」", vm.state.value.message)
    }

    @Test
    fun debugPickSelectsBySegmentName() {
        val vm = loaded()
        val name = vm.state.value.renderItems.first { it.kind == SceneKind.TUBE }.meta!!.segmentName!!
        // Returns true when a segment with that name is found and selected, false otherwise.
        assertTrue(vm.selectItemByDebug(name))
        assertTrue(vm.state.value.selectedMeta!!.startsWith("管段：$name"))
        assertFalse(vm.selectItemByDebug("nothing"))
    }

    @Test
    fun depthProfileAndSectionOfThePickedSegmentsLine() {
        val vm = loaded()
        assertTrue(vm.selectItemByDebug("给水管-1"))
        val items = vm.state.value.scene!!.items
        // Spans follow the named line in order. The second starts at 60 m, and a 105 m total
        // leaves it 45 m long.
        val profile = buildDepthProfile(items, "给水管")
        assertEquals(listOf("给水管-1", "给水管-2"), profile.spans.map { it.name })
        assertEquals(60.0, profile.spans[1].startM, 1e-6)
        assertEquals(105.0, profile.totalM, 1e-6)
        assertEquals(2.5, profile.maxDepthM, 1e-9)
        // 锚点（52.5 m）落在 1 段；2 段最近点在 30 m 外，超出 20 m 搜索半径。
        val section = buildCrossSection(items, "给水管")
        assertEquals(30.0, section.anchorChainageM, 1e-6)
        // Only the first segment's pipe falls in the section, and its diameter is 300 mm.
        assertEquals(listOf("给水管-1"), section.pipes.map { it.name })
        assertEquals(300, section.pipes.single().diameterMm)
    }

    @Test
    fun aHandleUnderTheFingerIsFoundAndTheGroundPointMapsBackToItsPlanPoint() {
        val vm = loaded()
        vm.onViewportChanged(800, 600)
        val ui = vm.state.value
        val geometry = listOf(PlanPoint(0, 0, 0), PlanPoint(60_000, 0, 0))
        // The handles come from a two-point edit snapshot of a known segment, not from the scene
        // items.
        val handles = editHandleItems(PreviewEditSnapshot(active = true, segmentName = "给水管-1", geometry = geometry), ui)
        val at = ui.camera.project(handles[1].points.single(), 800.0, 600.0)
        // The projected pixel of handle 1 hits index 1, and 40 px to the side hits nothing.
        assertEquals(1, handleIndexAt(at.pxX, at.pxY, ui.camera, handles, 800.0, 600.0))
        assertNull(handleIndexAt(at.pxX + 40, at.pxY, ui.camera, handles, 800.0, 600.0))

        // The ray from that pixel meets the horizontal plane at the handle's height. toPlan maps
        // the hit back to within 2 mm of (60 m, 0).
        val ground = pickGround(ui.camera.screenToRay(at.pxX, at.pxY, 800.0, 600.0), handles[1].points.single().y)!!
        val plan = ground.toPlan(ui)
        assertEquals(60_000.0, plan.xMm.toDouble(), 2.0)
        assertEquals(0.0, plan.yMm.toDouble(), 2.0)
    }
}
