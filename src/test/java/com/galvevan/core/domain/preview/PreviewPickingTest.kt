/*
 * Checks PreviewCamera ray casting, projection and picking with a camera 10 m from the origin,
 * plus buildDepthProfile. The profile chains the tubes of one line into consecutive chainage spans
 * and fills in a missing depth from the tube's height.
 */
package com.galvevan.core.domain.preview

import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneMeta
import com.galvevan.core.domain.scene3d.SceneSpan3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PreviewPickingTest {
    /**
     * The camera looks at the origin from 10 m away with zero azimuth and pitch and a 60° vertical
     * field of view.
     */
    private val camera = PreviewCamera(SceneSpan3(0.0, 0.0, 0.0), distanceM = 10.0, azimuthDeg = 0.0, pitchDeg = 0.0, fovYDeg = 60.0)

    /**
     * Places a 0.5 m sphere on the ground plane at (x, z).
     */
    private fun sphere(id: String, x: Double, z: Double) =
        SceneItem(id, SceneKind.SPHERE, listOf(SceneSpan3(x, 0.0, z)), radiusM = 0.5, colorArgb = 0)

    @Test
    fun centrePixelRayPicksTheNearerOfTwoItemsOnTheLineOfSight() {
        // The centre pixel of an 800×600 view yields a ray straight along +z.
        val ray = camera.screenToRay(400.0, 300.0, 800.0, 600.0)
        assertEquals(0.0, ray.direction.x, 1e-9)
        assertEquals(1.0, ray.direction.z, 1e-9)
        // Both spheres lie on the ray. The one at z = 0 is nearer to the eye than the one at z =
        // 5, and it wins even though it comes later in the list.
        val hit = camera.pick(ray, listOf(sphere("far", 0.0, 5.0), sphere("near", 0.0, 0.0)))!!
        assertEquals("near", hit.itemId)
        // A sphere 8 m to the side is missed by the ray, so pick returns null.
        assertNull(camera.pick(ray, listOf(sphere("aside", 8.0, 0.0))))
    }

    @Test
    fun projectIsTheInverseOfTheRayAndMarksPointsBehindTheEye() {
        // The look-at target projects onto the centre pixel (400, 300).
        val p = camera.project(SceneSpan3(0.0, 0.0, 0.0), 800.0, 600.0)
        assertEquals(400.0, p.pxX, 1e-6)
        assertEquals(300.0, p.pxY, 1e-6)
        // z = −20 lies behind the eye, which the +z ray direction puts on the −z side of the
        // target.
        assertEquals(true, camera.project(SceneSpan3(0.0, 0.0, -20.0), 800.0, 600.0).behind)
    }

    @Test
    fun depthProfileChainsTheLineSpansAndFallsBackToNodeHeightForDepth() {
        // Each tube's meta carries the segment name "<line>-<id>", an optional depth and the line
        // key that the profile filters on.
        fun tube(id: String, line: String, depth: Double?, vararg p: SceneSpan3) =
            SceneItem(id, SceneKind.TUBE, p.toList(), 0.1, 0, meta = SceneMeta(segmentName = "$line-$id", depthM = depth, lineKey = line))
        val profile = buildDepthProfile(
            listOf(
                tube("1", "A", 1.2, SceneSpan3(0.0, -1.0, 0.0), SceneSpan3(3.0, -1.0, 4.0)),
                tube("2", "B", 9.0, SceneSpan3(0.0, 0.0, 0.0), SceneSpan3(0.0, 0.0, 50.0)),
                tube("3", "A", null, SceneSpan3(3.0, -2.0, 4.0), SceneSpan3(3.0, -2.0, 10.0)),
            ),
            "A",
        )
        // Tube 1 runs from (0, 0) to (3, 4) in plan, a 5 m span. Tube 3 runs 6 m along z, giving
        // the span 5–11. Tube 2 belongs to line B and is left out.
        assertEquals(listOf(0.0 to 5.0, 5.0 to 11.0), profile.spans.map { it.startM to it.endM })
        // Tube 3 has no depth, so its span takes 2.0 m from the tube's y of −2.
        assertEquals(listOf(1.2, 2.0), profile.spans.map { it.depthM })
        assertEquals(11.0, profile.totalM, 0.0)
    }
}
