/*
 * Provides free vector arithmetic on SceneSpan3 and a few small scene helpers: vertical scaling of
 * bounds, a camera frame built from eye and target, decimal rounding and azimuth wrapping. basis
 * is composed from sub, cross, length and normalize, so changing their component order or zero
 * handling changes the camera frame.
 * Models an orbit camera for a 3D preview, where a target point, distance, azimuth and pitch place
 * the eye, and produces column-major view and perspective matrices as FloatArrays. Every derived
 * camera (rounded, clamped, fitted or interpolated) is built through the constructor, so all of
 * them pass the same validation. Framing comes in two forms: fit sizes a bounding sphere to the
 * narrower half field of view, while fitFilled searches on distance with projectBounds, which
 * projects the eight box corners to normalized screen coordinates, and shifts the target until the
 * projected box is centred. The companion holds the tuning limits for these searches, plus easing
 * and interpolation for animating between cameras.
 */
package com.galvevan.core.domain.preview

import com.galvevan.core.domain.scene3d.CameraFit
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneSpan3
import com.galvevan.core.domain.scene3d.VerticalScale
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** 垂直比例缩放（X/Z 不变，Y 乘以规范化后的比例）。 */
fun SceneBounds.scaledVertically(verticalScale: Double): SceneBounds {
    val s = VerticalScale.normalize(verticalScale)
    // An exact scale of 1 returns the same instance and skips the copy.
    if (s == 1.0) return this
    return SceneBounds(minX, minY * s, minZ, maxX, maxY * s, maxZ)
}

/** 由相机位置与目标点求正交基；forward 与世界上方向平行时 right 退回 +X。 */
fun PreviewCamera.basis(): CameraBasis {
    val eye = eye()
    val forward = normalize(sub(target, eye))
    var right = cross(forward, SceneSpan3(0.0, 1.0, 0.0))
    // Crossing forward with world +Y gives a horizontal right vector, but when the view looks
    // straight up or down that product is near zero, so +X is used instead.
    if (length(right) < 1e-12) right = SceneSpan3(1.0, 0.0, 0.0)
    right = normalize(right)
    // Right and forward are unit length and perpendicular, so up is unit length without
    // normalizing; when eye equals target, forward is zero and up comes out zero.
    val up = cross(right, forward)
    return CameraBasis(eye, forward, right, up)
}

// --- 3D 向量运算（SceneSpan3）------------------------------------------------
fun sub(a: SceneSpan3, b: SceneSpan3): SceneSpan3 = SceneSpan3(a.x - b.x, a.y - b.y, a.z - b.z)
fun add(a: SceneSpan3, b: SceneSpan3): SceneSpan3 = SceneSpan3(a.x + b.x, a.y + b.y, a.z + b.z)
fun scale(a: SceneSpan3, k: Double): SceneSpan3 = SceneSpan3(a.x * k, a.y * k, a.z * k)
fun dot(a: SceneSpan3, b: SceneSpan3): Double = a.x * b.x + a.y * b.y + a.z * b.z
fun cross(a: SceneSpan3, b: SceneSpan3): SceneSpan3 = SceneSpan3(
    a.y * b.z - a.z * b.y,
    a.z * b.x - a.x * b.z,
    a.x * b.y - a.y * b.x,
)
fun length(a: SceneSpan3): Double = kotlin.math.sqrt(dot(a, a))
/**
 * A zero vector normalizes to zero instead of dividing by zero.
 */
fun normalize(a: SceneSpan3): SceneSpan3 { val l = length(a); return if (l <= 0.0) SceneSpan3(0.0, 0.0, 0.0) else scale(a, 1.0 / l) }

internal fun Double.roundTo(decimals: Int): Double {
    if (isNaN() || isInfinite()) return this
    // BigDecimal(Double) works on the exact binary value, so 2.675 rounded to 2 decimals gives
    // 2.67, not 2.68. NaN and infinity are returned early because the BigDecimal constructor
    // throws on them.
    return BigDecimal(this).setScale(decimals, RoundingMode.HALF_UP).toDouble()
}

fun Double.normalizeAzimuth(): Double {
    // Kotlin % keeps the sign of the dividend, so the value is shifted by 360 and reduced again;
    // e.g. −30 → −30 + 360 = 330 → 330, and 720 → 0.
    return (this % 360.0 + 360.0) % 360.0
}

data class PreviewCamera(
    val target: SceneSpan3,
    val distanceM: Double,
    val azimuthDeg: Double,
    val pitchDeg: Double,
    val fovYDeg: Double,
    val nearM: Double = 0.1,
    val farM: Double = 60_000.0,
) {
    init {
        require(target.x.isFinite() && target.y.isFinite() && target.z.isFinite()) {
            "target 各分量必须为有限值: $target"
        }
        require(distanceM.isFinite() && distanceM > 0.0) { "distanceM 必须为正有限值: $distanceM" }
        require(azimuthDeg.isFinite()) { "azimuthDeg 必须为有限值: $azimuthDeg" }
        // The open range ±89.9 excludes the poles, where cos(pitch) in eye() would be zero and
        // azimuth would no longer move the eye.
        require(pitchDeg.isFinite() && pitchDeg > MIN_PITCH_DEG && pitchDeg < MAX_PITCH_DEG) {
            "pitchDeg 必须落在 ($MIN_PITCH_DEG, $MAX_PITCH_DEG): $pitchDeg"
        }
        // Azimuth may be any finite value; only the vertical field of view is bounded, below 179
        // so that tan(fovY/2) stays finite.
        require(fovYDeg.isFinite() && fovYDeg > 0.0 && fovYDeg < 179.0) {
            "fovYDeg 必须落在 (0,179): $fovYDeg"
        }
        require(nearM.isFinite() && nearM > 0.0) { "nearM 必须为正有限值: $nearM" }
        require(farM.isFinite() && farM > nearM) { "farM 必须大于 nearM: farM=$farM nearM=$nearM" }
    }

    /**
     * At azimuth 0 and pitch 0 the eye sits at target minus distance along Z. For example, azimuth
     * 90, pitch 0 and distance 10 put it at target.x + 10, and a positive pitch raises it along
     * +Y.
     */
    fun eye(): SceneSpan3 {
        val az = Math.toRadians(azimuthDeg.normalizeAzimuth())
        val pitch = Math.toRadians(pitchDeg)
        val cp = cos(pitch)
        return SceneSpan3(
            x = target.x + distanceM * cp * sin(az),
            y = target.y + distanceM * sin(pitch),
            z = target.z - distanceM * cp * cos(az),
        )
    }

    /**
     * Each value is rounded and passed back through the constructor, so a value that rounds
     * outside its valid range makes it throw. For example, a distanceM of 1e-7 rounds to 0 at six
     * decimals.
     */
    fun rounded(decimals: Int = 6): PreviewCamera {
        require(decimals >= 0) { "decimals 必须 ≥0: $decimals" }
        return PreviewCamera(
            target = SceneSpan3(
                target.x.roundTo(decimals),
                target.y.roundTo(decimals),
                target.z.roundTo(decimals),
            ),
            distanceM = distanceM.roundTo(decimals),
            azimuthDeg = azimuthDeg.roundTo(decimals),
            pitchDeg = pitchDeg.roundTo(decimals),
            fovYDeg = fovYDeg.roundTo(decimals),
            nearM = nearM.roundTo(decimals),
            farM = farM.roundTo(decimals),
        )
    }

    /**
     * Clamps distance, pitch and field of view into the given ranges and normalizes azimuth,
     * keeping target, near and far. For example, a distanceM of 0.5 becomes 1.0 with the defaults.
     */
    fun constrained(
        minPitchDeg: Double = 5.0,
        maxPitchDeg: Double = 85.0,
        minDistanceM: Double = 1.0,
        maxDistanceM: Double = 50_000.0,
        minFovYDeg: Double = 5.0,
        maxFovYDeg: Double = 120.0,
    ): PreviewCamera {
        require(minPitchDeg <= maxPitchDeg) { "minPitchDeg 不能大于 maxPitchDeg" }
        require(minDistanceM <= maxDistanceM && minDistanceM > 0.0) { "距离区间非法" }
        require(minFovYDeg <= maxFovYDeg && minFovYDeg > 0.0 && maxFovYDeg < 179.0) { "视场区间非法" }
        // The caller's pitch limits are narrowed to the constructor's ±89.9 so that the clamped
        // pitch still passes init.
        val safePitchMax = maxPitchDeg.coerceAtMost(MAX_PITCH_DEG)
        val safePitchMin = minPitchDeg.coerceAtLeast(MIN_PITCH_DEG)
        return PreviewCamera(
            target = target,
            distanceM = distanceM.coerceIn(minDistanceM, maxDistanceM),
            azimuthDeg = azimuthDeg.normalizeAzimuth(),
            pitchDeg = pitchDeg.coerceIn(safePitchMin, safePitchMax),
            fovYDeg = fovYDeg.coerceIn(minFovYDeg, maxFovYDeg),
            nearM = nearM,
            farM = farM,
        )
    }

    /** 出列主 4x4 视图矩阵。`(x,y,z)_view = M * (x,y,z,1)`，右手系、相机朝 -Z。 */
    fun viewMatrix(): FloatArray {
        val basis = basis()
        val e = basis.eye
        val r = basis.right
        val u = basis.up
        val f = basis.forward
        // Column-major storage: each column below is one row of the matrix. Row 0, for instance,
        // is (r.x, r.y, r.z, -r·e), so view x is right·(p − eye), and forward is negated so that
        // the camera looks down -Z.
        return floatArrayOf(
            r.x.toFloat(), u.x.toFloat(), (-f.x).toFloat(), 0f,
            r.y.toFloat(), u.y.toFloat(), (-f.y).toFloat(), 0f,
            r.z.toFloat(), u.z.toFloat(), (-f.z).toFloat(), 0f,
            (-dot(r, e)).toFloat(), (-dot(u, e)).toFloat(), dot(f, e).toFloat(), 1f,
        )
    }

    /**
     * Builds an OpenGL-style perspective matrix that maps view depth in [-near, -far] to clip
     * depth in [-1, 1], with w = -z_view written by m[11].
     */
    fun projectionMatrix(
        aspect: Double,
        viewportNearM: Double? = null,
    ): FloatArray {
        require(aspect.isFinite() && aspect > 0.0) { "aspect 必须为正有限值: $aspect" }
        // A missing or invalid viewport near falls back to 1% of distanceM, but never below 0.001
        // m. For example, distance 500 gives near 5. projectBounds uses the same rule, so its
        // screen coordinates agree with this matrix.
        val near = viewportNearM?.takeIf { it.isFinite() && it > 0.0 }
            ?: max(MIN_NEAR_M, distanceM * ADAPT_NEAR_RATIO)
        // Far is forced to at least ten times near, which keeps far − near positive in the depth
        // terms below.
        val far = max(farM, near * 10.0)
        val fov = Math.toRadians(fovYDeg)
        val halfH = near * tan(fov / 2.0)
        val halfW = halfH * aspect
        val m = FloatArray(16)
        // near/halfW reduces to 1/(tan(fovY/2)·aspect), so near cancels out of the x and y scales.
        m[0] = (near / halfW).toFloat()
        m[5] = (near / halfH).toFloat()
        m[10] = (-(far + near) / (far - near)).toFloat()
        m[11] = -1f
        m[14] = (-(2.0 * far * near) / (far - near)).toFloat()
        m[15] = 0f
        return m
    }

    /**
     * Encloses the box in a sphere centred on it with the half-diagonal as radius, then frames
     * that sphere.
     */
    fun fit(bounds: SceneBounds, aspect: Double, margin: Double = FIT_MARGIN, azimuthDeg: Double = DEFAULT_FIT_AZIMUTH_DEG, pitchDeg: Double = DEFAULT_FIT_PITCH_DEG): PreviewCamera {
        return fit(CameraFit(center = bounds.center, radiusM = cornerRadius(bounds)), aspect, margin, azimuthDeg, pitchDeg)
    }

    fun fit(fit: CameraFit, aspect: Double, margin: Double = FIT_MARGIN, azimuthDeg: Double = DEFAULT_FIT_AZIMUTH_DEG, pitchDeg: Double = DEFAULT_FIT_PITCH_DEG): PreviewCamera {
        require(aspect.isFinite() && aspect > 0.0) { "aspect 必须为正有限值: $aspect" }
        require(margin.isFinite() && margin > 0.0) { "margin 必须为正有限值: $margin" }
        val diag = max(0.0, fit.radiusM)
        val halfV = Math.toRadians(fovYDeg) / 2.0
        // Turns the vertical half-angle into the horizontal one for this aspect. The smaller of
        // the two limits how far the sphere must be pushed back.
        val halfH = atan(tan(halfV) * aspect)
        val halfBinding = min(halfV, halfH)
        // A sphere of radius r is tangent to a cone of half-angle a at distance r/sin(a). For
        // example, with radius 100, fovY 60 and aspect 1.5, the half-angles are 30° and about
        // 40.9°, so the distance is 100·1.15/0.5 = 230. The result is never below 1 m.
        val distance = max(FIT_MIN_DISTANCE_M, (diag * margin) / sin(halfBinding))
        return PreviewCamera(
            target = fit.center,
            distanceM = distance,
            azimuthDeg = azimuthDeg.normalizeAzimuth(),
            pitchDeg = pitchDeg,
            fovYDeg = fovYDeg,
            nearM = nearM,
            farM = farM,
        )
    }

    /**
     * Frames the box so that its projected width is at most fillFraction of the screen width. It
     * uses the corner projection rather than a bounding sphere, and verticalScale stretches the
     * box in height first.
     */
    fun fitFilled(
        bounds: SceneBounds,
        aspect: Double,
        fillFraction: Double = DEFAULT_FILL_FRACTION,
        azimuthDeg: Double = DEFAULT_FIT_AZIMUTH_DEG,
        pitchDeg: Double = DEFAULT_FIT_PITCH_DEG,
        verticalScale: Double = 1.0,
    ): PreviewCamera {
        require(aspect.isFinite() && aspect > 0.0) { "aspect 必须为正有限值: $aspect" }
        require(fillFraction.isFinite() && fillFraction > 0.0 && fillFraction <= 1.0) {
            "fillFraction 必须落在 (0,1]: $fillFraction"
        }
        val fitBounds = bounds.scaledVertically(verticalScale)
        val radius = cornerRadius(fitBounds)
        // A zero or non-finite radius leaves nothing to search over, so it only re-aims at the
        // centre at distance 1 and keeps this camera's field of view, near and far.
        if (!radius.isFinite() || radius <= 0.0) {
            return copy(target = fitBounds.center, distanceM = 1.0, azimuthDeg = azimuthDeg.normalizeAzimuth(), pitchDeg = pitchDeg)
        }
        // The copy is built only to read its direction vectors, which are reused unchanged
        // throughout the search.
        val orientation = copy(target = fitBounds.center, distanceM = 1.0, azimuthDeg = azimuthDeg.normalizeAzimuth(), pitchDeg = pitchDeg).basis()
        var fitTarget = fitBounds.center
        var distance = estimatedFitDistance(fitBounds, aspect, fitTarget, orientation)
        // 迭代地把目标点移到包围盒投影的中心
        repeat(FIT_RECENTER_STEPS) {
            // Each pass first re-solves the distance for the current target, because moving the
            // target changes the projected width.
            distance = solveFitDistance(fitBounds, aspect, fitTarget, orientation, fillFraction)
            val projection = fitBounds.projectBounds(aspect, fitTarget, distance, orientation)
            // Falls back when any corner crosses the near plane, when the box covers more than 96%
            // of the height, or when any corner lies beyond 0.97 of the half-screen. It then
            // solves for every corner to stay within 0.94.
            if (projection == null || projection.heightFraction > MAX_FIT_HEIGHT_FRACTION || projection.maxAbs > MAX_FIT_ABS) {
                distance = solveFitDistanceByMaxAbs(fitBounds, aspect, fitTarget, orientation, SAFE_FIT_MAX_ABS)
                val safeProjection = fitBounds.projectBounds(aspect, fitTarget, distance, orientation)
                if (safeProjection != null) {
                    // tan(atan(x)) equals x, so safeTanH is tanV·aspect. A screen coordinate of 1
                    // then corresponds to distance·safeTanH along right at target depth.
                    val safeTanV = tan(Math.toRadians(fovYDeg) / 2.0)
                    val safeTanH = tan(atan(safeTanV * aspect))
                    fitTarget = SceneSpan3(
                        x = fitTarget.x + (orientation.right.x * safeProjection.centerX * safeTanH +
                            orientation.up.x * safeProjection.centerY * safeTanV) * distance,
                        y = fitTarget.y + (orientation.right.y * safeProjection.centerX * safeTanH +
                            orientation.up.y * safeProjection.centerY * safeTanV) * distance,
                        z = fitTarget.z + (orientation.right.z * safeProjection.centerX * safeTanH +
                            orientation.up.z * safeProjection.centerY * safeTanV) * distance,
                    )
                }
                // Ends only this pass, like continue. The remaining recentering passes still run.
                return@repeat
            }
            // Moves the target by the projected box centre, converted from normalized screen units
            // to world units at the target's depth. Corners at other depths make this approximate,
            // which is why it repeats five times.
            val tanV = tan(Math.toRadians(fovYDeg) / 2.0)
            val tanH = tan(atan(tanV * aspect))
            fitTarget = SceneSpan3(
                x = fitTarget.x + (orientation.right.x * projection.centerX * tanH + orientation.up.x * projection.centerY * tanV) * distance,
                y = fitTarget.y + (orientation.right.y * projection.centerX * tanH + orientation.up.y * projection.centerY * tanV) * distance,
                z = fitTarget.z + (orientation.right.z * projection.centerX * tanH + orientation.up.z * projection.centerY * tanV) * distance,
            )
        }
        // The distance is solved once more after the final recentering, then checked against the
        // same limits as in the loop.
        val finalDistance = solveFitDistance(fitBounds, aspect, fitTarget, orientation, fillFraction)
        val finalProjection = fitBounds.projectBounds(aspect, fitTarget, finalDistance, orientation)
        val safeDistance = if (finalProjection == null ||
            finalProjection.heightFraction > MAX_FIT_HEIGHT_FRACTION ||
            finalProjection.maxAbs > MAX_FIT_ABS
        ) {
            solveFitDistanceByMaxAbs(fitBounds, aspect, fitTarget, orientation, SAFE_FIT_MAX_ABS)
        } else {
            finalDistance
        }
        return PreviewCamera(
            target = fitTarget,
            distanceM = safeDistance,
            azimuthDeg = azimuthDeg.normalizeAzimuth(),
            pitchDeg = pitchDeg,
            fovYDeg = fovYDeg,
            nearM = nearM,
            farM = farM,
        )
    }

    /**
     * Returns the projected width as a fraction of the full screen width, where 1.0 spans edge to
     * edge. If any corner is at or in front of the near plane, it returns positive infinity.
     */
    fun screenWidthFraction(bounds: SceneBounds, aspect: Double): Double {
        require(aspect.isFinite() && aspect > 0.0) { "aspect 必须为正有限值: $aspect" }
        return bounds.projectBounds(aspect, target, distanceM, basis())?.widthFraction ?: Double.POSITIVE_INFINITY
    }

    /**
     * Returns the largest absolute normalized screen coordinate of any corner, so values above 1
     * mean part of the box is off screen.
     */
    fun screenFillFraction(bounds: SceneBounds, aspect: Double): Double {
        require(aspect.isFinite() && aspect > 0.0) { "aspect 必须为正有限值: $aspect" }
        return bounds.projectBounds(aspect, target, distanceM, basis())?.maxAbs ?: Double.POSITIVE_INFINITY
    }

    /**
     * Gives a closed-form starting distance from each corner's offset along right and up. Depth is
     * ignored, plus a 15% margin and 10% of the box diagonal.
     */
    private fun estimatedFitDistance(
        bounds: SceneBounds,
        aspect: Double,
        target: SceneSpan3,
        orientation: CameraBasis,
    ): Double {
        var maxRight = 0.0
        var maxUp = 0.0
        for (x in doubleArrayOf(bounds.minX, bounds.maxX)) {
            for (y in doubleArrayOf(bounds.minY, bounds.maxY)) {
                for (z in doubleArrayOf(bounds.minZ, bounds.maxZ)) {
                    val rel = sub(SceneSpan3(x, y, z), target)
                    maxRight = max(maxRight, abs(dot(orientation.right, rel)))
                    maxUp = max(maxUp, abs(dot(orientation.up, rel)))
                }
            }
        }
        val halfV = Math.toRadians(fovYDeg) / 2.0
        val halfH = atan(tan(halfV) * aspect)
        // An extent e reaches the screen edge at distance e/tan(halfAngle), so the wider of the
        // two fits decides.
        val byWidth = maxRight / tan(halfH)
        val byHeight = maxUp / tan(halfV)
        val diagonal = sqrt(bounds.widthM * bounds.widthM + bounds.heightM * bounds.heightM + bounds.depthM * bounds.depthM)
        return max(byWidth, byHeight) * FIT_MARGIN + diagonal * FIT_DIAGONAL_BIAS
    }

    /**
     * Bisects on distance, relying on the projected width shrinking as the camera backs away. A
     * corner behind the near plane counts as infinitely wide, which pushes the search farther out.
     */
    private fun solveFitDistance(
        bounds: SceneBounds,
        aspect: Double,
        target: SceneSpan3,
        orientation: CameraBasis,
        fillFraction: Double,
    ): Double {
        val radius = cornerRadius(bounds)
        // The bracket is [max(1, r·0.01), max(2·low, r·100)]. For example, r = 50 gives [1, 5000],
        // and the first midpoint is sqrt(5000) ≈ 70.7.
        var low = max(FIT_MIN_DISTANCE_M, radius * 0.01)
        var high = max(low * 2.0, radius * 100.0)
        repeat(FIT_FILL_SEARCH_STEPS) {
            // The geometric mean halves the logarithmic range each step, which suits a bracket
            // that spans several orders of magnitude.
            val mid = sqrt(low * high)
            val projection = bounds.projectBounds(aspect, target, mid, orientation)
            val width = projection?.widthFraction ?: Double.POSITIVE_INFINITY
            if (width > fillFraction) low = mid else high = mid
        }
        // Returning the upper bound gives a distance that meets the limit whenever the initial
        // upper bound already did.
        return high
    }

    /**
     * Uses the same bisection as solveFitDistance but bounds the largest absolute screen
     * coordinate instead of the width, so that no corner reaches the edge.
     */
    private fun solveFitDistanceByMaxAbs(
        bounds: SceneBounds,
        aspect: Double,
        target: SceneSpan3,
        orientation: CameraBasis,
        maxAbs: Double,
    ): Double {
        val radius = cornerRadius(bounds)
        var low = max(FIT_MIN_DISTANCE_M, radius * 0.01)
        var high = max(low * 2.0, radius * 100.0)
        repeat(FIT_FILL_SEARCH_STEPS) {
            val mid = sqrt(low * high)
            val projection = bounds.projectBounds(aspect, target, mid, orientation)
            val projectionMaxAbs = projection?.maxAbs ?: Double.POSITIVE_INFINITY
            if (projectionMaxAbs > maxAbs) low = mid else high = mid
        }
        return high
    }

    private fun SceneBounds.projectBounds(
        aspect: Double,
        target: SceneSpan3,
        distance: Double,
        orientation: CameraBasis,
    ): ScreenProjection? {
        // The eye is placed directly behind the target along forward, matching the orbit geometry
        // without going through eye().
        val eye = sub(target, scale(orientation.forward, distance))
        val near = max(MIN_NEAR_M, distance * ADAPT_NEAR_RATIO)
        val halfV = Math.toRadians(fovYDeg) / 2.0
        val halfProjectedV = near * tan(halfV)
        val horizontalHalfSize = halfProjectedV * aspect
        var minU = Double.POSITIVE_INFINITY
        var maxU = Double.NEGATIVE_INFINITY
        var minV = Double.POSITIVE_INFINITY
        var maxV = Double.NEGATIVE_INFINITY
        for (x in doubleArrayOf(minX, maxX)) {
            for (y in doubleArrayOf(minY, maxY)) {
                for (z in doubleArrayOf(minZ, maxZ)) {
                    val rel = sub(SceneSpan3(x, y, z), eye)
                    val depth = dot(orientation.forward, rel)
                    // A corner at or in front of the near plane has no usable projection, so the
                    // whole box is rejected with null.
                    if (depth <= near) return null
                    // Multiplying near/halfSize by lateral offset/depth cancels near, leaving
                    // offset/(depth·tan(halfAngle)), which is -1 to 1 across the screen.
                    val screenU = near / horizontalHalfSize * dot(orientation.right, rel) / depth
                    val screenV = near / halfProjectedV * dot(orientation.up, rel) / depth
                    minU = min(minU, screenU)
                    maxU = max(maxU, screenU)
                    minV = min(minV, screenV)
                    maxV = max(maxV, screenV)
                }
            }
        }
        // The range is halved because normalized coordinates span 2 across the screen. A box
        // running from -0.5 to 0.5 gives 0.5.
        val widthFraction = (maxU - minU) / 2.0
        val heightFraction = (maxV - minV) / 2.0
        // Taken over both axes, so a value of 1 means some corner touches an edge.
        val maxAbs = max(max(abs(minU), abs(maxU)), max(abs(minV), abs(maxV)))
        return ScreenProjection(
            widthFraction = widthFraction,
            heightFraction = heightFraction,
            maxAbs = maxAbs,
            centerX = (minU + maxU) / 2.0,
            centerY = (minV + maxV) / 2.0,
        )
    }

    companion object {
        const val MIN_PITCH_DEG = -89.9
        const val MAX_PITCH_DEG = 89.9

        private const val FIT_MARGIN = 1.15
        private const val FIT_MIN_DISTANCE_M = 1.0
        const val DEFAULT_FILL_FRACTION = 0.75
        const val FIT_FILL_SEARCH_STEPS = 60
        const val DEFAULT_FIT_AZIMUTH_DEG = 315.0
        const val DEFAULT_FIT_PITCH_DEG = 35.0
        private const val FIT_RECENTER_STEPS = 5
        private const val FIT_DIAGONAL_BIAS = 0.1
        private const val ADAPT_NEAR_RATIO = 0.01
        /**
         * 0.96 and 0.97 trigger the fallback in fitFilled, and the fallback target of 0.94 stays
         * below them.
         */
        private const val MAX_FIT_HEIGHT_FRACTION = 0.96
        private const val MAX_FIT_ABS = 0.97
        private const val SAFE_FIT_MAX_ABS = 0.94
        private const val MIN_NEAR_M = 0.001

        /**
         * Returns half the box diagonal, the distance from the centre to its farthest corner. For
         * example, a 6 × 8 × 0 box gives 5.
         */
        fun cornerRadius(bounds: SceneBounds): Double {
            val center = bounds.center
            var maxSq = 0.0
            for (x in doubleArrayOf(bounds.minX, bounds.maxX)) {
                for (y in doubleArrayOf(bounds.minY, bounds.maxY)) {
                    for (z in doubleArrayOf(bounds.minZ, bounds.maxZ)) {
                        val dx = x - center.x
                        val dy = y - center.y
                        val dz = z - center.z
                        maxSq = max(maxSq, dx * dx + dy * dy + dz * dz)
                    }
                }
            }
            return sqrt(maxSq)
        }

        fun easeInOutCubic(x: Double): Double {
            val t = x.coerceIn(0.0, 1.0)
            // Gives 0.5 at t = 0.5 from both branches. t = 0.25 gives 0.0625 and t = 0.75 gives
            // 0.9375.
            return if (t < 0.5) 4.0 * t * t * t else 1.0 - ((-2.0 * t + 2.0).pow(3.0) / 2.0)
        }

        /**
         * t is clamped to [0, 1], and the easing also maps [0, 1] into [0, 1]. Every interpolated
         * field is therefore a blend of two valid cameras, which keeps pitch, field of view and
         * far > near within the constructor's checks.
         */
        fun lerp(a: PreviewCamera, b: PreviewCamera, t: Double, ease: Boolean = false): PreviewCamera {
            val n = t.coerceIn(0.0, 1.0)
            val k = if (ease) easeInOutCubic(n) else n
            val az0 = a.azimuthDeg.normalizeAzimuth()
            val az1Raw = b.azimuthDeg.normalizeAzimuth()
            // Picks the signed turn in [-180, 180). For example, 350 to 10 gives (10 − 350 + 540)
            // % 360 − 180 = 20, crossing 0 rather than turning 340 degrees. An exact half turn,
            // such as 0 to 180, goes by −180.
            val shortestAzimDelta = ((az1Raw - az0 + 540.0) % 360.0) - 180.0
            return PreviewCamera(
                target = SceneSpan3(
                    lerpD(a.target.x, b.target.x, k),
                    lerpD(a.target.y, b.target.y, k),
                    lerpD(a.target.z, b.target.z, k),
                ),
                distanceM = lerpD(a.distanceM, b.distanceM, k),
                azimuthDeg = (az0 + shortestAzimDelta * k).normalizeAzimuth(),
                pitchDeg = lerpD(a.pitchDeg, b.pitchDeg, k),
                fovYDeg = lerpD(a.fovYDeg, b.fovYDeg, k),
                nearM = lerpD(a.nearM, b.nearM, k),
                farM = lerpD(a.farM, b.farM, k),
            )
        }

        private fun lerpD(a: Double, b: Double, t: Double): Double = a + (b - a) * t
    }
}
