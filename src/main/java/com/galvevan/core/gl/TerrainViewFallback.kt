/*
 * Checks whether terrain bounds are in view and refits the camera when needed, using only the
 * eight bounds corners. `isVisible` builds a projection-times-view matrix and projects each corner
 * to normalised device coordinates; one corner inside the margin is enough. `reframe` passes a
 * sphere around the bounds centre to the camera's own fit and keeps its azimuth and pitch.
 */
package com.galvevan.core.gl

import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.scene3d.CameraFit
import com.galvevan.core.domain.scene3d.SceneBounds
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Keeps the terrain reachable from the current camera: [isVisible] tests whether any part of the
 * terrain's scene-space bounds is in view, and [reframe] produces a camera that brings the whole
 * terrain into view.
 */
object TerrainViewFallback {
    /** NDC half-extent (x and y) within which a projected bounds corner counts as visible. */
    const val NDC_MARGIN: Double = 1.2

    /** Fit margin used by [reframe]. */
    const val REFRAME_MARGIN: Double = 1.05

    /**
     * True when any corner of [bounds] projects inside `|x|,|y| ≤ NDC_MARGIN` with depth inside
     * the clip volume. Returns false for a non-finite or non-positive [aspect].
     */
    fun isVisible(
        camera: PreviewCamera,
        bounds: SceneBounds,
        aspect: Double,
    ): Boolean {
        // The projection matrix depends on the aspect, so an unusable aspect is rejected before
        // any matrix is built.
        if (aspect.isNaN() || aspect.isInfinite() || aspect <= 0.0) return false
        // `multiply(a, b)` returns `a * b`, so a point is transformed by the view first and then
        // by the projection.
        val mvp = multiply(camera.projectionMatrix(aspect), camera.viewMatrix())
        for (x in doubleArrayOf(bounds.minX, bounds.maxX)) {
            for (y in doubleArrayOf(bounds.minY, bounds.maxY)) {
                for (z in doubleArrayOf(bounds.minZ, bounds.maxZ)) {
                    // Corners at or behind the eye plane are skipped rather than counted, so a box
                    // lying wholly behind the camera yields false.
                    val (ndcX, ndcY, ndcZ) = clipOf(mvp, x, y, z) ?: continue
                    // The 1.2 margin lets a corner slightly past the screen edge still count,
                    // while depth must stay in the strict -1..1 clip range.
                    if (ndcX in -NDC_MARGIN..NDC_MARGIN &&
                        ndcY in -NDC_MARGIN..NDC_MARGIN &&
                        ndcZ in -1.0..1.0
                    ) return true
                }
            }
        }
        // Only corners are tested, so a box whose corners all fall outside the margin reports
        // false even if its interior crosses the view.
        return false
    }

    /**
     * The [camera] re-centred on the bounds' centre and fitted to its corner-circumscribing sphere
     * with [REFRAME_MARGIN], keeping the camera's azimuth and pitch.
     */
    fun reframe(
        camera: PreviewCamera,
        bounds: SceneBounds,
        aspect: Double,
    ): PreviewCamera =
        camera.fit(
            fit = CameraFit(center = bounds.center, radiusM = cornerRadius(bounds)),
            aspect = aspect,
            margin = REFRAME_MARGIN,
            azimuthDeg = camera.azimuthDeg,
            pitchDeg = camera.pitchDeg,
        )

    /**
     * Radius of the sphere about [SceneBounds.center] that encloses every corner of [bounds].
     */
    fun cornerRadius(bounds: SceneBounds): Double {
        val center = bounds.center
        // For x 0..4, y 0..2 and z 0..4, the centre is (2, 1, 2) and the half-extents are 2, 1 and
        // 2, so the radius is sqrt(4 + 1 + 4) = 3.
        return hypot(
            hypot(
                maxOf(abs(bounds.maxX - center.x), abs(bounds.minX - center.x)),
                maxOf(abs(bounds.maxY - center.y), abs(bounds.minY - center.y)),
            ),
            maxOf(abs(bounds.maxZ - center.z), abs(bounds.minZ - center.z)),
        )
    }

    /** Projects one scene-space point to NDC, or null if w is non-finite or not above 1e-6. */
    private fun clipOf(
        mvp: FloatArray,
        x: Double,
        y: Double,
        z: Double,
    ): Triple<Double, Double, Double>? {
        // Coordinates are narrowed to Float to match the matrix, which costs precision for large
        // scene coordinates.
        val xf = x.toFloat()
        val yf = y.toFloat()
        val zf = z.toFloat()
        // clip = M * v with a column-major matrix.
        val w = mvp[3] * xf + mvp[7] * yf + mvp[11] * zf + mvp[15]
        // A w near zero or negative would make the divide blow up or flip signs, so such points
        // are dropped.
        if (w.isNaN() || w.isInfinite() || w <= 1e-6f) return null
        val cx = mvp[0] * xf + mvp[4] * yf + mvp[8] * zf + mvp[12]
        val cy = mvp[1] * xf + mvp[5] * yf + mvp[9] * zf + mvp[13]
        val cz = mvp[2] * xf + mvp[6] * yf + mvp[10] * zf + mvp[14]
        return Triple((cx / w).toDouble(), (cy / w).toDouble(), (cz / w).toDouble())
    }

    /** `a * b` for column-major 4x4 matrices. */
    private fun multiply(
        a: FloatArray,
        b: FloatArray,
    ): FloatArray =
        FloatArray(16).also { out ->
            for (col in 0..3) {
                for (row in 0..3) {
                    var sum = 0f
                    // In column-major storage, element (row, col) sits at index col * 4 + row, so
                    // this sums row `row` of `a` times column `col` of `b`.
                    for (k in 0..3) sum += a[k * 4 + row] * b[col * 4 + k]
                    out[col * 4 + row] = sum
                }
            }
        }
}
