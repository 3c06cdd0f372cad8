/*
 * Turns world points into pixel positions in two steps: toCamera expresses a point in the eye,
 * right, up and forward basis, then project divides by camera depth and maps the result to pixels.
 */
package com.galvevan.core.domain.preview

import com.galvevan.core.domain.scene3d.SceneSpan3

/** Pinhole camera that projects world points to viewport pixels. */
internal class ScreenProjector(
    val eye: SceneSpan3, val right: SceneSpan3, val up: SceneSpan3, val forward: SceneSpan3,
    val viewportW: Double, val viewportH: Double, val tanHalfY: Double, val aspect: Double,
) {
    /** Camera-space coordinates of [p]. */
    fun toCamera(p: SceneSpan3): CameraPoint = toCameraPoint(p, eye, right, up, forward)

    /** Projects a camera-space point to viewport pixels. */
    fun project(c: CameraPoint): ScreenPoint {
        // Dividing by depth times the half-angle tangent maps the visible frustum to −1..1 on each
        // axis.
        val sx = c.x / (c.z * tanHalfY * aspect)
        val sy = c.y / (c.z * tanHalfY)
        // Screen y is flipped, so sy = 1 lands at pxY = 0 and sy = 0 lands at the centre.
        return ScreenPoint(
            pxX = (sx * 0.5 + 0.5) * viewportW,
            pxY = (0.5 - sy * 0.5) * viewportH,
            distanceM = c.distanceToEye(),
        )
    }
}
