/*
 * Turns pointer positions into scene hits for a 3D preview in two ways. In ray picking,
 * screenToRay builds a world ray, and pick scores each item by the angle between that ray and the
 * nearest point on a sphere or capsule around the item. In screen picking, a ScreenProjector built
 * from the camera basis projects items to pixels, and pickByScreen ranks them by pixel distance,
 * with an optional wider second tolerance. resolveChainMember reuses that projection to map a
 * click on a chain polyline onto one of its members by proportional screen length. Ties are broken
 * first by the epsilon-compared primary score and then by eye distance.
 */
package com.galvevan.core.domain.preview

import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneSpan3
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.math.tan

/** 角度比较 epsilon（弧度）。 */
private const val ANGLE_EPS = 1e-9

/** 屏幕拾取默认像素容差。 */
internal const val DEFAULT_SCREEN_PICK_TOLERANCE_PX = 24.0

/** 回退拾取有多个候选时，胜者与次胜者像素距至少相差此值才算唯一命中。 */
internal const val FALLBACK_UNIQUE_MIN_GAP_PX = 16.0

/**
 * Lower bound on the radius used for pins and single-point tubes, so a point with zero radius
 * still has a finite sphere that a ray can hit at angle 0.
 */
private const val PIN_MIN_RADIUS_M = 0.05

/** 屏幕像素距比较 epsilon。 */
private const val SCREEN_DIST_EPS = 1e-6

/** NEAR 浮点边界 epsilon。 */
private const val Z_EPS = 1e-9

// 向量运算的成员写法，转到 PreviewCamera.kt 的同名函数。
private fun SceneSpan3.sub(b: SceneSpan3): SceneSpan3 = sub(this, b)
private fun SceneSpan3.add(b: SceneSpan3): SceneSpan3 = add(this, b)
private fun SceneSpan3.scale(k: Double): SceneSpan3 = scale(this, k)
private fun SceneSpan3.dot(b: SceneSpan3): Double = dot(this, b)
private fun SceneSpan3.length(): Double = length(this)

// ---------------------------------------------------------------------------
// 射线构造 & 投影
// ---------------------------------------------------------------------------

/**
 * 把屏幕像素点 [pxX,pxY]（视口左上原点、+y 向下）经相机反投影成世界射线。
 *
 * NDC：`ndcX = 2*pxX/W − 1 ∈[−1,1]` 朝右为正；`ndcY = 1 − 2*pxY/H ∈[−1,1]` 朝上为正。
 *
 * 射线给出“这个鼠标位置在 3D 中对应哪条线”。
 */
internal fun PreviewCamera.screenToRay(
    pxX: Double,
    pxY: Double,
    viewportW: Double,
    viewportH: Double,
): ScreenRay {
    // Zero or non-finite sizes would make the aspect and NDC divisions meaningless, so they fail
    // fast with IllegalArgumentException.
    require(viewportW.isFinite() && viewportW > 0.0 && viewportH.isFinite() && viewportH > 0.0) {
        "视口尺寸必须为正有限值: ${viewportW}x$viewportH"
    }
    val b = basis()
    // Tangent of half the vertical field of view: at NDC y = 1 the ray rises by exactly this much
    // per unit of forward travel.
    val tanHalf = tan(Math.toRadians(fovYDeg) / 2.0)
    val aspect = viewportW / viewportH
    // Example with an 800x600 viewport: pixel (400,300) gives ndc (0,0) and a ray straight along
    // forward; pixel (0,0) gives ndc (−1, 1), the top-left corner.
    val ndcX = 2.0 * pxX / viewportW - 1.0
    val ndcY = 1.0 - 2.0 * pxY / viewportH
    // The horizontal spread is scaled by aspect, so the horizontal field follows from the vertical
    // one. Normalizing gives a unit direction, which sphereCandidate and capsuleCandidate rely on
    // when they treat dot products with it as distances along the ray.
    val dir = normalize(
        b.forward
            .add(b.right.scale(ndcX * tanHalf * aspect))
            .add(b.up.scale(ndcY * tanHalf)),
    )
    // Every ray starts at the eye, so all ray distances below are measured from the camera
    // position.
    return ScreenRay(origin = b.eye, direction = dir)
}

/**
 * 把世界点 [p] 经相机 + 视口投影为屏幕像素，深度为眼点到 [p] 的距离。
 *
 * 点在相机前向深度 ≤ Z_EPS（贴眼或在身后）时像素为 NaN，并标记为在相机后方。
 */
internal fun PreviewCamera.project(
    p: SceneSpan3,
    viewportW: Double,
    viewportH: Double,
): ProjectedPoint {
    require(viewportW.isFinite() && viewportW > 0.0 && viewportH.isFinite() && viewportH > 0.0) {
        "视口尺寸必须为正有限值: ${viewportW}x$viewportH"
    }
    val b = basis()
    // Offset from the eye to the point; its length becomes depthM, and its forward component
    // decides whether the point is in front.
    val toP = p.sub(b.eye)
    val dist = toP.length()
    val z = toP.dot(b.forward)
    // Points on or behind the eye plane have no meaningful perspective divide. They return NaN
    // pixels with the behind flag set, but their depth is still filled in, so sortedByScreenDepth
    // can still order them.
    if (z <= Z_EPS) {
        return ProjectedPoint(Double.NaN, Double.NaN, dist, true, false)
    }
    val tanHalf = tan(Math.toRadians(fovYDeg) / 2.0)
    val x = toP.dot(b.right)
    val zTan = z * tanHalf
    val ndcY = toP.dot(b.up) / zTan
    // Inverse of screenToRay: dividing by aspect·z·tanHalf gives ndcX, which is then mapped from
    // [−1,1] to [0,W]; a point straight ahead lands at (W/2, H/2).
    val pxX = (x / (viewportW / viewportH * zTan) * 0.5 + 0.5) * viewportW
    val pxY = (0.5 - ndcY * 0.5) * viewportH
    // The viewport test is inclusive on both edges, so a point exactly on the border counts as
    // visible.
    val inViewport = pxX in 0.0..viewportW && pxY in 0.0..viewportH
    return ProjectedPoint(pxX, pxY, dist, false, inViewport)
}

/** 射线与地平面（y = groundY）求交。平行地（|ray.direction.y| 小）或地在射线反向时返回 null。 */
internal fun pickGround(ray: ScreenRay, groundY: Double = 0.0): SceneSpan3? {
    // A near-horizontal ray would give a huge or infinite t, so it is treated as missing the
    // ground.
    if (ray.direction.y.absoluteValue < 1e-9) return null // 平行地
    // Parametric hit distance; for example, origin y = 10, direction y = −0.5 and ground 0 give t
    // = 20, a hit 20 units along the ray.
    val t = (groundY - ray.origin.y) / ray.direction.y
    if (t < 0.0) return null // 地在射线反向
    return ray.origin.add(ray.direction.scale(t))
}

/**
 * 从 [ray] 拾取 [items]：
 * - 角度（在 [maxAngleDeg] 内）比当前胜者小超过 ANGLE_EPS 者胜；
 * - 角度差 ≤ ANGLE_EPS 时距离更近者胜。
 *
 * [maxAngleDeg]：最大允许角度，候选角 > `maxAngleDeg` 跳过；为负时直接返回 null。默认 `1.5°`。
 *
 * [items] 顺序无关。
 */
internal fun PreviewCamera.pick(
    ray: ScreenRay,
    items: List<SceneItem>,
    maxAngleDeg: Double = 1.5,
): PickHit? {
    // A negative limit admits nothing, so the scan is skipped.
    if (maxAngleDeg < 0) return null
    val maxAngleRad = Math.toRadians(maxAngleDeg)
    var bestId: String? = null
    var bestPoint: SceneSpan3? = null
    // The MAX_VALUE sentinels let the first admitted candidate win; the bestId == null test below
    // also guarantees this.
    var bestDist = Double.MAX_VALUE
    var bestAngle = Double.MAX_VALUE
    for (item in items) {
        // Items with no candidate (no points, or everything behind the ray origin) are skipped
        // rather than scored.
        val cand = candidateOf(item, ray) ?: continue
        if (cand.angle > maxAngleRad) continue
        // 角度严格小更优；角度近（差 ≤ ANGLE_EPS）时距离近更优。
        val angleBetter = cand.angle < bestAngle - ANGLE_EPS
        val angleNear = abs(cand.angle - bestAngle) <= ANGLE_EPS
        val distBetter = angleNear && cand.distance < bestDist
        // Two items the ray passes through both score angle 0, so the one nearer along the ray
        // wins; this is how the front item is chosen when shapes overlap on screen.
        if (bestId == null || angleBetter || distBetter) {
            bestId = item.id
            bestAngle = cand.angle
            bestDist = cand.distance
            bestPoint = cand.point
        }
    }
    // bestPoint is always assigned together with bestId, so the non-null assertion holds whenever
    // an id was chosen.
    return bestId?.let { PickHit(it, bestPoint!!, bestDist) }
}

/** [pick] 的屏幕像素重载（先构造射线再拾取）。 */
internal fun PreviewCamera.pick(
    pxX: Double,
    pxY: Double,
    viewportW: Double,
    viewportH: Double,
    items: List<SceneItem>,
    maxAngleDeg: Double = 1.5,
): PickHit? = pick(screenToRay(pxX, pxY, viewportW, viewportH), items, maxAngleDeg)

/**
 * 按投影深度（眼点到各项代表点的距离）降序排列 [items]：远在前、近在后。
 * 代表点为各项点的质心，无点时取原点。
 */
internal fun PreviewCamera.sortedByScreenDepth(
    items: List<SceneItem>,
    viewportW: Double,
    viewportH: Double,
): List<SceneItem> =
    items.sortedByDescending { project(representativeOf(it), viewportW, viewportH).depthM }

/**
 * 屏幕像素点 `(pxX,pxY)` 到 [items] 最短屏幕距；输入无效或无候选时返回 null。
 */
internal fun nearestScreenDistancePx(
    items: List<SceneItem>,
    pxX: Double, pxY: Double,
    viewportW: Double, viewportH: Double,
    camera: PreviewCamera,
): Double? {
    // Returns null instead of throwing, unlike pickByScreen, so it can be called with whatever
    // size the viewport currently reports.
    if (items.isEmpty() || !pxX.isFinite() || !pxY.isFinite()) return null
    if (!viewportW.isFinite() || viewportW <= 0.0 || !viewportH.isFinite() || viewportH <= 0.0) return null
    val b = camera.basis()
    // Built from the same basis, tangent and aspect as in pickByScreen, so the distances reported
    // here match what pickByScreen compares against its tolerance.
    val proj = ScreenProjector(
        b.eye, b.right, b.up, b.forward,
        viewportW, viewportH,
        tan(Math.toRadians(camera.fovYDeg) / 2.0),
        viewportW / viewportH,
    )
    var best = Double.MAX_VALUE
    for (item in items) {
        // Tubes and pins are measured to their projected segments, but boxes and spheres only to
        // their projected center, so a large box counts as near only close to its center pixel.
        val candidate = when (item.kind) {
            SceneKind.TUBE, SceneKind.PIN -> polylineScreenCandidate(item, proj, pxX, pxY)
            SceneKind.BOX, SceneKind.SPHERE -> centerScreenCandidate(item, proj, pxX, pxY)
        }
        if (candidate != null && candidate.screenDist < best)
            best = candidate.screenDist
    }
    // If no item produced a candidate, the sentinel survives and null is returned.
    return best.takeIf { it != Double.MAX_VALUE }
}

/**
 * 屏幕像素拾取：[tolerancePx] 内屏幕距最小者胜（屏幕距差 ≤ SCREEN_DIST_EPS 时距离近者胜）。
 *
 * 容差内无命中且 [fallbackTolerancePx] > [tolerancePx] 时，在两容差之间的回退池中拾取；
 * 回退池有多个候选时，胜者须比次胜者近至少 [FALLBACK_UNIQUE_MIN_GAP_PX] 像素，否则不拾。
 */
internal fun pickByScreen(
    items: List<SceneItem>,
    pxX: Double,
    pxY: Double,
    viewportW: Double,
    viewportH: Double,
    camera: PreviewCamera,
    tolerancePx: Double = DEFAULT_SCREEN_PICK_TOLERANCE_PX,
    fallbackTolerancePx: Double = 0.0,
): PickHit? {
    require(viewportW.isFinite() && viewportW > 0.0 && viewportH.isFinite() && viewportH > 0.0) {
        "视口尺寸必须为正有限值: ${viewportW}x$viewportH"
    }
    require(tolerancePx.isFinite() && tolerancePx >= 0.0) {
        "容差必须为非负有限值: $tolerancePx"
    }
    require(fallbackTolerancePx.isFinite() && fallbackTolerancePx >= 0.0) {
        "回退容差必须为非负有限值: $fallbackTolerancePx"
    }
    // 空列表或像素坐标非有限时不拾取。
    if (items.isEmpty() || pxX.isInfinite() || pxX.isNaN() || pxY.isInfinite() || pxY.isNaN()) return null
    // The projector is built once per call and shared by all items.
    val b = camera.basis()
    val tanHalf = tan(Math.toRadians(camera.fovYDeg) / 2.0)
    val proj = ScreenProjector(
        b.eye, b.right, b.up, b.forward,
        viewportW, viewportH, tanHalf, viewportW / viewportH,
    )

    // 回退池仅在回退容差大于主容差时启用
    val fallbackOn = fallbackTolerancePx > tolerancePx
    // One pass tracks two separate winners: the primary within tolerancePx, and the fallback in
    // the ring between tolerancePx and fallbackTolerancePx.
    var primaryId: String? = null
    var primaryPoint: SceneSpan3? = null
    var primaryPx = Double.MAX_VALUE
    var primaryDistance = Double.MAX_VALUE
    var fallbackId: String? = null
    var fallbackPoint: SceneSpan3? = null
    var fallbackPx = Double.MAX_VALUE
    var fallbackDistance = Double.MAX_VALUE
    // Smallest pixel distance among fallback candidates other than the current winner; it is
    // compared against the winner to decide uniqueness.
    var secondPx = Double.MAX_VALUE        // 回退池次胜者像素距
    // Counts every fallback-ring candidate, including those that never win.
    var fallbackCount = 0

    for (item in items) {
        val cand = when (item.kind) {
            SceneKind.TUBE, SceneKind.PIN -> polylineScreenCandidate(item, proj, pxX, pxY)
            SceneKind.BOX, SceneKind.SPHERE -> centerScreenCandidate(item, proj, pxX, pxY)
        } ?: continue
        // 回退池：主容差外、回退容差内的候选。
        if (fallbackOn && cand.screenDist <= fallbackTolerancePx + SCREEN_DIST_EPS &&
            cand.screenDist > tolerancePx + SCREEN_DIST_EPS
        ) {
            fallbackCount++
            val fallbackBetter = cand.screenDist < fallbackPx - 1e-6
            val fallbackNear = abs(cand.screenDist - fallbackPx) <= 1e-6
            val fallbackCloser = fallbackNear && cand.distanceM < fallbackDistance
            if (fallbackId == null || fallbackBetter || fallbackCloser) {
                // A displaced winner becomes a runner-up, so secondPx holds the best non-winning
                // ring distance seen so far.
                if (fallbackId != null) secondPx = min(secondPx, fallbackPx)   // 原胜者降为次胜
                fallbackId = item.id
                fallbackPx = cand.screenDist
                fallbackDistance = cand.distanceM
                fallbackPoint = cand.point
            } else {
                // Losing candidates also feed the runner-up distance.
                secondPx = min(secondPx, cand.screenDist)
            }
        }
        // Fallback-ring candidates stop here; only those within the main tolerance plus epsilon
        // compete for the primary hit.
        if (cand.screenDist > tolerancePx + SCREEN_DIST_EPS) continue       // 主容差外
        // Pixel distances within 1e-6 count as equal, and then the smaller eye distance wins, so
        // the front item wins when two items project onto the same pixels.
        val better = cand.screenDist < primaryPx - 1e-6
        val nearEqual = abs(cand.screenDist - primaryPx) <= 1e-6
        val closer = nearEqual && cand.distanceM < primaryDistance
        if (primaryId == null || better || closer) {
            primaryId = item.id
            primaryPx = cand.screenDist
            primaryDistance = cand.distanceM
            primaryPoint = cand.point
        }
    }
    // Any primary hit takes precedence over the fallback ring, however close the fallback winner
    // is.
    if (primaryId != null) {
        return PickHit(primaryId, primaryPoint!!, primaryDistance)
    }
    // 仅回退池命中：多候选时须与次胜者拉开足够像素距，否则不拾（宁可不拾不误拾）。
    return if (fallbackOn && fallbackId != null &&
        (fallbackCount <= 1 || secondPx - fallbackPx >= FALLBACK_UNIQUE_MIN_GAP_PX)
    ) {
        // Example with tolerance 24 and fallback 60: ring candidates at 30 and 50 px differ by 20
        // ≥ 16, so the 30 px item is returned; at 30 and 40 px the gap is only 10, and null is
        // returned.
        PickHit(fallbackId, fallbackPoint!!, fallbackDistance)
    } else null
}

// ---------------------------------------------------------------------------
// 链路成员拾取
// ---------------------------------------------------------------------------

/**
 * 在屏幕上求像素点到折线 [points] 的最近投影点：返回该点沿折线的屏幕弧长、像素距与折线屏幕总长。
 * 无可投影线段或总长非有限时返回 null。
 */
private fun chainageOnPolyline(
    points: List<SceneSpan3>,
    projector: ScreenProjector,
    u: Double, v: Double,
): ScreenChainage? {
    // bestDist starts at the sentinel, so the first projectable segment always sets bestChainage.
    var bestDist = Double.MAX_VALUE
    var bestChainage = 0.0
    var offset = 0.0
    var any = false
    // Each point connects to the next; the chain is treated as open, with no closing segment.
    for (i in 0 until points.size - 1) {
        // Segments wholly behind the camera add nothing to the offset, so chainage counts only
        // visible screen length.
        val seg = projectScreenSegment(points[i], points[i + 1], projector) ?: continue
        // 像素点在线段上的垂足（夹到端点）
        val dx = seg.bx - seg.ax
        val dy = seg.by - seg.ay
        val len2 = dx * dx + dy * dy
        // Projection parameter of the pixel onto the segment, clamped so the foot stays on the
        // segment; a zero-length segment uses its start point.
        val tParam = if (len2 <= 0.0) 0.0
        else (((u - seg.ax) * dx + (v - seg.ay) * dy) / len2).coerceIn(0.0, 1.0)
        val fx = seg.ax + dx * tParam
        val fy = seg.ay + dy * tParam
        val dist = Math.hypot(fx - u, fy - v)
        if (dist < bestDist) {
            bestDist = dist
            // Chainage is the screen length of all earlier visible segments plus the covered
            // fraction of this one; for example, offset 120 px and tParam 0.25 on an 80 px segment
            // give 140 px.
            bestChainage = offset + tParam * seg.length
        }
        offset += seg.length
        any = true
    }
    // A non-finite total would make the length ratio in resolveChainMember meaningless, so it is
    // reported as no result.
    if (!any || offset.isInfinite() || offset.isNaN()) return null
    return ScreenChainage(bestChainage, bestDist, offset)
}

/** 折线的屏幕投影总长；不足两点或结果非有限时为 0。 */
private fun screenPolylineLength(points: List<SceneSpan3>, projector: ScreenProjector): Double {
    // Members with fewer than two points contribute zero length, which resolveChainMember treats
    // as negligible.
    if (points.size < 2) return 0.0
    var total = 0.0
    for (i in 0 until points.size - 1) {
        // A segment entirely behind the camera counts as zero length; it does not drop the whole
        // member.
        total += projectScreenSegment(points[i], points[i + 1], projector)?.length ?: 0.0
    }
    return if (total.isInfinite() || total.isNaN()) 0.0 else total
}

/** 线段屏幕投影：在近平面处截掉相机后方部分；两端都在后方时返回 `null`。 */
private fun projectScreenSegment(
    a: SceneSpan3,
    b: SceneSpan3,
    projector: ScreenProjector,
): ScreenSegment2? {
    var ca = projector.toCamera(a)
    var cs = projector.toCamera(b)
    // ANGLE_EPS serves here as the near-plane depth; with both ends at or behind it, nothing of
    // the segment is visible.
    if (ca.z <= ANGLE_EPS && cs.z <= ANGLE_EPS) return null
    // The endpoint behind the plane is moved along the segment to depth ANGLE_EPS. The denominator
    // is non-zero because the other end is in front.
    if (ca.z <= ANGLE_EPS) {
        val t = (ANGLE_EPS - ca.z) / (cs.z - ca.z)
        ca = CameraPoint(ca.x + (cs.x - ca.x) * t, ca.y + (cs.y - ca.y) * t, ANGLE_EPS)
    }
    if (cs.z <= ANGLE_EPS) {
        val t = (ANGLE_EPS - cs.z) / (ca.z - cs.z)
        cs = CameraPoint(cs.x + (ca.x - cs.x) * t, cs.y + (ca.y - cs.y) * t, ANGLE_EPS)
    }
    // After clipping, both depths are at least ANGLE_EPS, so the perspective divide in project is
    // defined.
    val pa = projector.project(ca)
    val pb = projector.project(cs)
    return ScreenSegment2(pa.pxX, pa.pxY, pb.pxX, pb.pxY)
}

/**
 * 链路拾取：像素点投到链折线 [chainPoints] 上（像素距须在 [tolerancePx] 内），
 * 按屏幕长度比例把链上位置换算到 [memberItems] 各成员屏幕长度的累计轴上，返回所落成员；
 * 落在所有成员之外时取累计轴上最近的成员。
 */
internal fun resolveChainMember(
    chainId: String,
    pxX: Double,
    pxY: Double,
    chainPoints: List<SceneSpan3>,
    memberItems: List<SceneItem>,
    camera: PreviewCamera,
    viewportW: Double,
    viewportH: Double,
    tolerancePx: Double = DEFAULT_SCREEN_PICK_TOLERANCE_PX,
): ChainMemberResolution? {
    require(viewportW.isFinite() && viewportW > 0.0 && viewportH.isFinite() && viewportH > 0.0) {
        "视口尺寸必须为正有限值: ${viewportW}x$viewportH"
    }
    require(tolerancePx.isFinite() && tolerancePx >= 0.0) { "容差必须为非负有限值: $tolerancePx" }
    // At least one chain segment and one member are needed. Non-finite pixels return null here,
    // while a bad viewport or tolerance throws.
    if (chainPoints.size < 2 || memberItems.isEmpty() || !pxX.isFinite() || !pxY.isFinite()) return null
    val b = camera.basis()
    val projector = ScreenProjector(
        b.eye, b.right, b.up, b.forward,
        viewportW, viewportH,
        tan(Math.toRadians(camera.fovYDeg) / 2.0), viewportW / viewportH,
    )
    // The pixel is projected onto the chain's own polyline; the members' geometry is used only for
    // their lengths.
    val hit = chainageOnPolyline(chainPoints, projector, pxX, pxY) ?: return null
    // A click farther than tolerancePx from the chain resolves to no member.
    if (hit.distancePx > tolerancePx + SCREEN_DIST_EPS) return null
    // Each member's visible screen length, in member order, defines consecutive intervals [offset,
    // offset+len) on a cumulative axis.
    val spans = memberItems.map { screenPolylineLength(it.points, projector) }
    val total = spans.sum()
    // If the members have no usable visible length in total, there is no axis to map onto.
    if (total <= 1e-6 || total.isInfinite() || total.isNaN()) return null
    // 链上屏幕弧长 → 成员累计长度轴（按两者总长之比缩放）
    val totalChainage = if (hit.totalPx > 1e-6 && !hit.totalPx.isInfinite() && !hit.totalPx.isNaN())
        total / hit.totalPx else 1.0
    // Scales the chain chainage by the ratio of member total to chain length (1 when the chain
    // length is unusable), clamps it to at least 0, and pulls any value at or past the end just
    // below total so it falls inside the last interval. Example: a 200 px chain hit at 50 px with
    // members of 30 and 70 px gives ratio 0.5, position 25, and the first member, [0,30).
    val chainageM = (hit.chainagePx * totalChainage).coerceAtLeast(0.0)
        .let { if (it >= total) total - 1e-6 else it }
    // offset advances over every member, including negligible ones, so the intervals stay aligned
    // with memberItems indices.
    var offset = 0.0
    for ((i, len) in spans.withIndex()) {
        val end = offset + len
        // 跳过长度可忽略的成员
        if (len > 1e-6 && chainageM >= offset && chainageM < end) {
            // Because the test is half-open, a position exactly on a boundary goes to the later
            // member.
            return ChainMemberResolution(memberItems[i].id, chainageM, offset, end)
        }
        offset = end
    }
    // 未落入任何成员：取累计轴上距离最近的成员。
    var bestIndex = -1
    // Reached only when the position fell in no interval; picks the non-negligible member whose
    // interval is nearest on the cumulative axis.
    var bestBase = 0.0
    var bestEnd = 0.0
    var bestDist = Double.MAX_VALUE
    offset = 0.0
    for ((i, len) in spans.withIndex()) {
        val end = offset + len
        if (len > 1e-6) {
            val distance = when {
                chainageM < offset -> offset - chainageM
                chainageM > end -> chainageM - end
                else -> 0.0
            }
            // The 1e-6 margin keeps the earlier member when two intervals are equally near.
            if (distance < bestDist - 1e-6) { bestIndex = i; bestDist = distance; bestBase = offset; bestEnd = end }
        }
        offset = end
    }
    // Possible only when every member length is at most 1e-6.
    if (bestIndex < 0) return null
    return ChainMemberResolution(memberItems[bestIndex].id, chainageM, bestBase, bestEnd)
}

// ---------------------------------------------------------------------------
// 射线拾取候选
// ---------------------------------------------------------------------------

private fun candidateOf(item: SceneItem, ray: ScreenRay): Candidate? =
    when (item.kind) {
        // Each kind is wrapped in a sphere or capsule proxy, so scores from all kinds use the same
        // angle and distance measures and can be compared directly.
        SceneKind.TUBE -> tubeCandidate(item, ray)
        SceneKind.PIN -> pinCandidate(item, ray)
        SceneKind.BOX -> boxCandidate(item, ray)
        SceneKind.SPHERE -> sphereItemCandidate(item, ray)
    }

/** 管线：逐段按胶囊体求候选（闭合且 ≥3 点时含首尾段）；单点按最小半径球处理。 */
private fun tubeCandidate(item: SceneItem, ray: ScreenRay): Candidate? {
    val points = item.points
    if (points.isEmpty()) return null
    val n = points.size
    // A single point has no segment, so it is picked like a pin.
    if (n == 1) return sphereCandidate(ray, points[0], max(item.radiusM, PIN_MIN_RADIUS_M))
    // Closed tubes with at least three points add the segment from the last point back to the
    // first, through the modulo below; with only two points, closure would just repeat the same
    // segment.
    val segCount = if (item.closure && n >= 3) n else n - 1
    var best: Candidate? = null
    for (i in 0 until segCount) {
        val cand = capsuleCandidate(ray, points[i], points[(i + 1) % n], max(item.radiusM, 0.0)) ?: continue
        // Same ordering as pick: a smaller angle by more than ANGLE_EPS wins; otherwise the nearer
        // distance wins.
        if (best == null || cand.angle < best.angle - ANGLE_EPS ||
            (abs(cand.angle - best.angle) <= ANGLE_EPS && cand.distance < best.distance)
        ) {
            best = cand
        }
    }
    return best
}

/** 标记点：每点按球（半径不小于 PIN_MIN_RADIUS_M）求候选，取最优。 */
private fun pinCandidate(item: SceneItem, ray: ScreenRay): Candidate? {
    var best: Candidate? = null
    for (point in item.points) {
        // Each point of a pin is its own target, and the point closest to the ray decides the
        // item's score.
        val cand = sphereCandidate(ray, point, max(item.radiusM, PIN_MIN_RADIUS_M)) ?: continue
        if (best == null || cand.angle < best.angle - ANGLE_EPS ||
            (abs(cand.angle - best.angle) <= ANGLE_EPS && cand.distance < best.distance)
        ) {
            best = cand
        }
    }
    return best
}

/** 盒体：以质心为球心、包住全部点的球近似。 */
private fun boxCandidate(item: SceneItem, ray: ScreenRay): Candidate? {
    val points = item.points
    if (points.isEmpty()) return null
    // The sphere is centered on the centroid, with a radius reaching the farthest point plus the
    // item radius, so every point lies inside the proxy.
    val center = centroidOf(points)
    var reach = 0.0
    for (point in points) {
        reach = max(reach, point.sub(center).length())
    }
    return sphereCandidate(ray, center, reach + max(item.radiusM, 0.0))
}

/** 球体：单点直接为球心，多点以质心为球心并包住全部点。 */
private fun sphereItemCandidate(item: SceneItem, ray: ScreenRay): Candidate? {
    val points = item.points
    if (points.isEmpty()) return null
    // A single point is its own center with reach 0, so the proxy radius is just the item radius.
    val center = if (points.size == 1) points[0] else centroidOf(points)
    var reach = 0.0
    for (point in points) {
        reach = max(reach, point.sub(center).length())
    }
    return sphereCandidate(ray, center, reach + max(item.radiusM, 0.0))
}

/**
 * 射线与球：球心在射线后方时无候选；射线穿过球时角度为 0、点为入射点；
 * 否则取球面上离射线最近的点及其与射线的夹角。
 */
private fun sphereCandidate(ray: ScreenRay, center: SceneSpan3, radius: Double): Candidate? {
    // Distance from the ray origin to the foot of the center on the ray, measured along the unit
    // direction.
    val along = center.sub(ray.origin).dot(ray.direction)
    // Centers behind the ray origin are rejected, even if the sphere surrounds the eye.
    if (along < 0.0) return null
    val closest = ray.origin.add(ray.direction.scale(along))
    val offAxis = closest.sub(center).length()
    val r = max(radius, 0.0)
    // If the ray passes within the radius, the angle is 0 and the point is moved back along the
    // ray to the entry surface. Example: r = 2, offAxis = 0 and along = 10 give back = 2 and
    // distance 8.
    if (offAxis <= r) {
        val back = sqrt(max(0.0, r * r - offAxis * offAxis))
        return Candidate(0.0, closest.add(ray.direction.scale(-back)), max(0.0, along - back))
    }
    // Otherwise the nearest sphere point lies on the perpendicular from the center toward the ray,
    // and the angle between the ray and the direction to that point is the score.
    val surface = center.add(normalize(closest.sub(center)).scale(r))
    val toSurface = surface.sub(ray.origin)
    return Candidate(angleBetween(ray.direction, toSurface), surface, toSurface.length())
}

/**
 * 射线与胶囊体（线段 [a]-[b]、半径 [radius]）：求射线与线段的最近点对；
 * 相交时角度为 0，否则取胶囊面上离射线最近的点及其夹角。
 */
private fun capsuleCandidate(ray: ScreenRay, a: SceneSpan3, b: SceneSpan3, radius: Double): Candidate? {
    // Finds the closest points between the ray's line and segment a-b: s is the parameter on the
    // segment, t the distance along the unit direction.
    val ab = b.sub(a)
    val ao = ray.origin.sub(a)
    val dir = ray.direction
    val dirDotAb = dir.dot(ab)
    val abLen2 = ab.dot(ab)
    val dirDotAo = dir.dot(ao)
    val abDotAo = ab.dot(ao)
    // With a unit direction this equals |ab|² times the squared sine of the angle between them;
    // near zero means parallel, and s then falls back to 0.
    val denom = abLen2 - dirDotAb * dirDotAb
    var s = (if (denom <= 1e-12) 0.0 else (abDotAo - dirDotAb * dirDotAo) / denom).coerceIn(0.0, 1.0)
    var t = dirDotAb * s - dirDotAo
    // A negative t means the closest approach lies behind the eye; the eye itself is then
    // projected onto the segment.
    if (t < 0.0) {
        // 最近点在射线起点后方：改用起点到线段的投影
        s = if (abLen2 <= 1e-12) 0.0 else (abDotAo / abLen2).coerceIn(0.0, 1.0)
        t = 0.0
    }
    if (t < 0.0) return null
    val onRay = ray.origin.add(dir.scale(t))
    val onSeg = a.add(ab.scale(s))
    val gap = onRay.sub(onSeg).length()
    val r = max(radius, 0.0)
    // A ray within the radius of the segment counts as passing through: the angle is 0, and the
    // reported point lies on the segment axis.
    if (gap <= r) {
        return Candidate(0.0, onSeg, onSeg.sub(ray.origin).length())
    }
    // Otherwise the nearest capsule surface point lies at distance r from the axis, toward the
    // ray's closest point.
    val surface = onSeg.add(normalize(onRay.sub(onSeg)).scale(r))
    val toSurface = surface.sub(ray.origin)
    return Candidate(angleBetween(dir, toSurface), surface, toSurface.length())
}

/** 排序用代表点：点的质心，无点时为原点。 */
private fun representativeOf(item: SceneItem): SceneSpan3 =
    if (item.points.isEmpty()) SceneSpan3(0.0, 0.0, 0.0) else centroidOf(item.points)

/**
 * Arithmetic mean of the points; every caller here checks for an empty list first, since n would
 * otherwise be zero.
 */
private fun centroidOf(points: List<SceneSpan3>): SceneSpan3 {
    var sx = 0.0
    var sy = 0.0
    var sz = 0.0
    for (point in points) {
        sx += point.x
        sy += point.y
        sz += point.z
    }
    val n = points.size.toDouble()
    return SceneSpan3(sx / n, sy / n, sz / n)
}

/** 两向量夹角（0..π），任一退化为零向量时为 0。 */
private fun angleBetween(a: SceneSpan3, b: SceneSpan3): Double {
    val na = normalize(a)
    val nb = normalize(b)
    // Degenerate input yields angle 0, which pick and the candidate ordering treat as a direct
    // hit.
    if (na.length() <= 0.0 || nb.length() <= 0.0) return 0.0
    return acos(na.dot(nb).coerceIn(-1.0, 1.0))
}

// ---------------------------------------------------------------------------
// 屏幕拾取候选
// ---------------------------------------------------------------------------

/** 世界点→相机坐标（right / up / forward 分量）。 */
internal fun toCameraPoint(
    p: SceneSpan3,
    eye: SceneSpan3,
    right: SceneSpan3,
    up: SceneSpan3,
    forward: SceneSpan3,
): CameraPoint {
    // Components along right, up and forward; the forward component is the depth used by every
    // behind-camera test.
    val d = p.sub(eye)
    return CameraPoint(d.dot(right), d.dot(up), d.dot(forward))
}

/** 相机坐标点到眼点的距离。 */
internal fun CameraPoint.distanceToEye(): Double = sqrt(x * x + y * y + z * z)

/** 相机点→世界。 */
private fun CameraPoint.toWorld(
    eye: SceneSpan3, right: SceneSpan3, up: SceneSpan3, forward: SceneSpan3,
): SceneSpan3 = eye.add(right.scale(x)).add(up.scale(y)).add(forward.scale(z))

/** 折线类（管线、标记点）：逐段求屏幕距最小的候选；单点按点处理。 */
private fun polylineScreenCandidate(
    item: SceneItem,
    projection: ScreenProjector,
    pxX: Double,
    pxY: Double,
): ScreenCandidate? {
    val points = item.points
    if (points.isEmpty()) return null
    // Points are transformed to camera space once and reused by the two segments that share each
    // one.
    val cams = points.map { projection.toCamera(it) }
    if (cams.size == 1) return pointCandidate(cams[0], projection, pxX, pxY)
    // The closure rule matches tubeCandidate, so ray picking and screen picking consider the same
    // segments.
    val segCount = if (item.closure && cams.size >= 3) cams.size else cams.size - 1
    var best: ScreenCandidate? = null
    for (i in 0 until segCount) {
        val cand = segmentCandidate(cams[i], cams[(i + 1) % cams.size], projection, pxX, pxY) ?: continue
        // When pixel distances tie within epsilon, the segment whose hit point is nearer the eye
        // wins.
        if (best == null || cand.screenDist < best.screenDist - SCREEN_DIST_EPS ||
            (abs(cand.screenDist - best.screenDist) <= SCREEN_DIST_EPS && cand.distanceM < best.distanceM)
        ) {
            best = cand
        }
    }
    return best
}

/** 体类（盒、球）：按中心点（单点或质心）求候选。 */
private fun centerScreenCandidate(
    item: SceneItem,
    projection: ScreenProjector,
    pxX: Double,
    pxY: Double,
): ScreenCandidate? {
    val points = item.points
    if (points.isEmpty()) return null
    // Only the center is projected, so the item's extent and radius do not affect its screen
    // distance.
    val center = if (points.size == 1) points[0] else centroidOf(points)
    return pointCandidate(projection.toCamera(center), projection, pxX, pxY)
}

/** 单点候选：点在相机后方时无候选。 */
private fun pointCandidate(
    c: CameraPoint,
    projection: ScreenProjector,
    pxX: Double,
    pxY: Double,
): ScreenCandidate? {
    // Uses Z_EPS as the near limit, so the projected pixel is always finite.
    if (c.z <= Z_EPS) return null
    val screen = projection.project(c)
    val dx = screen.pxX - pxX
    val dy = screen.pxY - pxY
    // Converting back to world space gives the center's position for the hit; the eye distance
    // comes from the projector's result.
    val world = c.toWorld(projection.eye, projection.right, projection.up, projection.forward)
    return ScreenCandidate(sqrt(dx * dx + dy * dy), world, screen.distanceM)
}

/**
 * 线段 [a]-[b]（相机空间）的屏幕候选。
 *
 *  - 两端都在相机后方（z ≤ ANGLE_EPS）时无候选；
 *  - 一端在后方时先在近平面处截断再投影；
 *  - 屏幕上的垂足参数经透视校正后插值出相机空间命中点，距离为该点到眼点的距离。
 */
private fun segmentCandidate(
    a: CameraPoint, b: CameraPoint,
    projection: ScreenProjector,
    pxX: Double, pxY: Double,
): ScreenCandidate? {
    // Same near-plane clipping as projectScreenSegment, applied to points already in camera space.
    if (a.z <= ANGLE_EPS && b.z <= ANGLE_EPS) return null
    val ca = if (a.z <= ANGLE_EPS) {
        val t = (ANGLE_EPS - a.z) / (b.z - a.z)
        CameraPoint(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, ANGLE_EPS)
    } else a
    val cb = if (b.z <= ANGLE_EPS) {
        val t = (ANGLE_EPS - b.z) / (a.z - b.z)
        CameraPoint(b.x + (a.x - b.x) * t, b.y + (a.y - b.y) * t, ANGLE_EPS)
    } else b
    val pa = projection.project(ca)
    val pb = projection.project(cb)
    val sx = pb.pxX - pa.pxX
    val sy = pb.pxY - pa.pxY
    val len2 = sx * sx + sy * sy
    // Foot of the pixel on the projected segment, clamped to its ends; tParam is linear in screen
    // space, not along the 3D segment.
    val tParam = if (len2 <= 0.0) 0.0 else (((pxX - pa.pxX) * sx + (pxY - pa.pxY) * sy) / len2).coerceIn(0.0, 1.0)
    val hx = pa.pxX + sx * tParam
    val hy = pa.pxY + sy * tParam
    val dx = hx - pxX
    val dy = hy - pxY
    // 屏幕参数 → 相机空间线段参数（透视校正）
    val tc = perspectiveCorrectT(tParam, ca.z, cb.z)
    // Interpolating in camera space with the corrected parameter puts the hit on the 3D segment
    // under the foot pixel, and hxc..hzc also give its eye distance.
    val hxc = ca.x + (cb.x - ca.x) * tc
    val hyc = ca.y + (cb.y - ca.y) * tc
    val hzc = ca.z + (cb.z - ca.z) * tc
    val hit = CameraPoint(hxc, hyc, hzc).toWorld(projection.eye, projection.right, projection.up, projection.forward)
    // Screen distance ranks the candidates; the eye distance of the hit breaks ties.
    return ScreenCandidate(Math.sqrt(dx * dx + dy * dy), hit, Math.sqrt(hxc * hxc + hyc * hyc + hzc * hzc))
}

/**
 * 屏幕线段参数 u 的透视校正：t = (u·zA) / (u·zA + (1-u)·zB)，夹到 [0,1]。
 * 任一端深度 ≤ ANGLE_EPS 或分母非正时原样返回 u。
 */
private fun perspectiveCorrectT(u: Double, zA: Double, zB: Double): Double {
    // Without two positive depths, the correction is skipped.
    if (zA <= ANGLE_EPS || zB <= ANGLE_EPS) return u
    // Screen position varies linearly with 1/z, so weighting by inverse depth recovers the 3D
    // parameter. Example: u = 0.5, zA = 1 and zB = 3 give t = 0.5/(0.5+1.5) = 0.25, because the
    // near end covers more of the screen.
    val num = u / zB
    val den = (1.0 - u) / zA + num
    if (den <= 0.0) return u
    return (num / den).coerceIn(0.0, 1.0)
}
