/*
 * Runs previewEditGestures inside a real Compose pointerInput on a Robolectric activity. Each
 * callback appends to a list or bumps a counter, so a test can see which callbacks a touch
 * sequence produced. The camera is fitted to the 60 m test segment only after the first layout,
 * because the fit needs the view's aspect ratio. The gesture code reads the snapshot, camera and
 * handles through lambdas, so later reassignments are seen. The second test composes the
 * depth-profile dialog content and counts GLSurfaceView instances in the view tree.
 */
package com.galvevan.feature.pipeline.preview

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.opengl.GLSurfaceView
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.preview.PreviewEditOverlay
import com.galvevan.core.domain.preview.PreviewEditSnapshot
import com.galvevan.core.domain.preview.DepthProfile
import com.galvevan.core.domain.preview.DepthSpan
import com.galvevan.core.domain.preview.TrenchDemoPattern
import com.galvevan.core.domain.preview.demoCrossSection
import com.galvevan.core.domain.preview.project
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneSpan3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Inline correction on the canvas: the edit gesture set turns touches into handle drags, selections and inserts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreviewGesturesTest {
    /**
     * A var, so the test can arm point adding later; the gesture lambda reads its current value.
     */
    private var snapshot = PreviewEditSnapshot(
        active = true, segmentName = "给水管-1", geometry = listOf(PlanPoint(0, 0, 0), PlanPoint(60_000, 0, 0)),
    )
    /**
     * Handles are built from the segment's two points, with all three optional arguments null.
     */
    private val handles = PreviewEditOverlay.handleItems(snapshot.geometry, null, null, null)
    /**
     * Nullable because a selection callback may report no handle.
     */
    private val selected = mutableListOf<Int?>()
    /**
     * Each drag is recorded as the handle index and its new scene position.
     */
    private val drags = mutableListOf<Pair<Int, SceneSpan3>>()
    private val inserts = mutableListOf<SceneSpan3>()
    private var rotations = 0

    /**
     * Sends the points as one gesture: the first DOWN, the last UP, the rest MOVE, 16 ms apart.
     * Two equal points make a tap.
     */
    private fun touch(view: View, vararg points: Pair<Float, Float>) {
        val t0 = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 16L, action, x, y, 0))
            // Idling after each event lets the pointerInput coroutine handle it before the next
            // one is sent.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun dragOnAHandleMovesItAndAnArmedTapInsertsAPoint() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Assigned only after layout; no touch is sent before then.
        lateinit var camera: com.galvevan.core.domain.preview.PreviewCamera
        activity.setContent {
            Box(Modifier.fillMaxSize().pointerInput(Unit) {
                // Positional callbacks: selection, drag, insert and rotation are recorded, and the
                // last two callbacks do nothing.
                previewEditGestures(
                    this, { snapshot }, { camera }, { handles }, { size },
                    { selected += it }, { i, p -> drags += i to p }, { inserts += it },
                    { _, _ -> rotations++ }, {}, { _, _ -> },
                )
            })
        }
        // Idling lets layout run, so the view has a size.
        shadowOf(Looper.getMainLooper()).idle()
        // The first child of the content frame is the composed view that receives the touches.
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val w = view.width.toDouble()
        val h = view.height.toDouble()
        // Bounds span x from 0 to 60 m and ±1 on the other axes, fitted to the view's aspect
        // ratio.
        camera = PreviewViewModel.DEFAULT_CAMERA.fit(SceneBounds(0.0, -1.0, -1.0, 60.0, 1.0, 1.0), w / h)
        // Handle 1 is the segment's 60 m end, projected to pixels.
        val end = camera.project(handles[1].points.single(), w, h)
        val x = end.pxX.toFloat()
        val y = end.pxY.toFloat()

        // Down on the handle, two 30 px steps down, then up: handle 1 is selected and dragged.
        touch(view, x to y, x to y + 30f, x to y + 60f, x to y + 60f)
        assertEquals(listOf<Int?>(1), selected)
        assertEquals(1, drags.last().first)
        // Converted back to plan, the dragged position differs from the original (60 m, 0).
        assertTrue(drags.last().second.toPlan(PreviewViewModel.UiState()).let { it.xMm != 60_000L || it.yMm != 0L })
        // A drag that starts on a handle does not rotate the view.
        assertEquals(0, rotations)

        // 未布防加点时，空白处的点击被忽略，拖动则旋转视角。
        val away = (w / 2).toFloat() to (h * 0.9).toFloat()
        // A plain tap with adding not armed.
        touch(view, away, away)
        assertTrue(inserts.isEmpty())
        // An 80 px horizontal drag from empty space.
        touch(view, away, away.first + 40f to away.second, away.first + 80f to away.second, away.first + 80f to away.second)
        assertTrue(rotations > 0)

        snapshot = snapshot.copy(addArmed = true)
        // Once armed, the same tap inserts one point and does not change the selection list.
        touch(view, away, away)
        assertEquals(1, inserts.size)
        assertEquals(listOf<Int?>(1), selected)
    }

    @Test
    fun theThreeDimensionalTabComposesTheTrenchGlView() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The demo's pipes and the demo itself are both handed to the dialog.
        val demo = demoCrossSection(TrenchDemoPattern.MIXED)
        activity.setContent {
            DepthProfileDialogContent(
                DepthProfile(listOf(DepthSpan(0.0, 60.0, 2.5, "给水管-1")), "给水管"), demo.pipes, demo,
                mutableStateOf(2), mutableStateOf(TrenchDemoPattern.MIXED), mutableStateOf(1f), {},
            )
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Counts GLSurfaceView instances recursively through every view group.
        fun View.glViews(): Int = (this as? GLSurfaceView)?.let { 1 } ?: ((this as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { g.getChildAt(it).glViews() } } ?: 0)
        assertEquals(1, activity.window.decorView.glViews())
    }
}
