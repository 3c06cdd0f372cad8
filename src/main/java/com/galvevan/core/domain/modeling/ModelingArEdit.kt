/*
 * Converts between plan millimetres and an AR world stage, draws a live overlay for a draft path,
 * and turns taps into edits of that draft. A tap first goes through arToPlan, which gives a planar
 * point. applyTap then uses nearestControlIndex for selection, the ModelingDraft edit calls for
 * moving, or nearestInsertIndex with distanceToSegment for adding. The object holds no state of
 * its own. Each call takes the placement, the plan origin and any selected index as arguments, so
 * the caller carries the selection from one tap to the next.
 */
package com.galvevan.core.domain.modeling

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneSpan3
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * Live AR editing of a planar path.
 * Maps plan points to and from an AR world-stage placement, builds the transient
 * overlay and routes a tap to the active tool. Platform code hit-tests a screen ray
 * to a world [SceneSpan3], calls [arToPlan], then routes the planar point here.
 *
 * [applyTap] leaves the given [ModelingDraft] untouched and returns a new one on
 * success. [buildOverlay] builds the transient [SceneItem] list.
 */
object ModelingArEdit {

    /** A default nearest-vertex pick radius, in plan millimetres. */
    const val DEFAULT_PICK_THRESHOLD_MM: Double = 1_500.0

    /** Item id of the transient draft polyline. */
    const val DRAFT_ITEM_ID: String = "ar:draft:path"

    /**
     * Fixed overlay palette and sizes: the draft path is cyan; endpoints blue and interior
     * vertices amber so they are distinguishable; junctions orange; the selected vertex red.
     */
    private const val DRAFT_RADIUS_M: Double = 0.18
    /**
     * Each colour is written as a hex Long literal; toInt keeps the low 32 bits as packed ARGB, so
     * a colour with full alpha becomes a negative Int.
     */
    private const val DRAFT_COLOR: Int = 0xFF00E5FF.toInt()
    private const val ENDPOINT_COLOR: Int = 0xFF64B5F6.toInt()
    private const val VERTEX_COLOR: Int = 0xFFFFD54F.toInt()
    private const val JUNCTION_COLOR: Int = 0xFFFF7043.toInt()
    private const val SELECTED_COLOR: Int = 0xFFFF5252.toInt()
    private const val ENDPOINT_RADIUS_M: Double = 0.5
    private const val VERTEX_RADIUS_M: Double = 0.3
    private const val JUNCTION_RADIUS_M: Double = 0.35

    /** Plan millimetres per AR metre. */
    const val MM_PER_M: Double = 1_000.0

    /**
     * Map a plan [point] into the AR world stage. [originPlan] is the plan point that the
     * [placement] anchor corresponds to. The plan offset is converted to metres (÷[MM_PER_M]),
     * rotated by the placement yaw and lowered by [burialDepthMm]; the plan altitude is not used.
     */
    fun planToAr(
        point: PlanPoint,
        originPlan: PlanPoint,
        placement: ArPlacement,
        burialDepthMm: Long? = null,
    ): SceneSpan3 {
        // Yaw 0 example: a point 1000 mm east and 2000 mm north of the origin gives dxM=1 and
        // dyM=2, so localX=1 and localZ=-2. Plan north maps to the stage's negative Z.
        val dxM = (point.xMm - originPlan.xMm) / MM_PER_M
        val dyM = (point.yMm - originPlan.yMm) / MM_PER_M
        val yawRad = Math.toRadians(placement.yawDeg)
        val c = cos(yawRad)
        val s = sin(yawRad)
        // Both local axes use -dyM because stage Z runs opposite to plan north. With yaw 90° (c=0,
        // s=1), the same offset gives localX=-2 and localZ=-1.
        val localX = dxM * c + (-dyM) * s
        val localZ = -dxM * s + (-dyM) * c
        // Burial depth lowers the point below the anchor height.
        val alt = (burialDepthMm ?: 0L) / MM_PER_M
        return SceneSpan3(placement.xM + localX, placement.yM - alt, placement.zM + localZ)
    }

    /**
     * Invert the horizontal part of [planToAr]: a world-stage [world] point → the plan point the
     * live edit seeds from. Rounded to the nearest millimetre; the world height is ignored and the
     * altitude of [originPlan] is carried over.
     */
    fun arToPlan(world: SceneSpan3, originPlan: PlanPoint, placement: ArPlacement): PlanPoint {
        // Only the horizontal offset from the anchor is used, so a hit point at any height maps to
        // the same plan point.
        val dxM = world.x - placement.xM
        val dzM = world.z - placement.zM
        val yawRad = Math.toRadians(placement.yawDeg)
        val c = cos(yawRad)
        val s = sin(yawRad)
        // This is the transpose of the rotation in planToAr. Yaw 0 with dxM=1 and dzM=-2 gives
        // dxEast=1 and dyNorth=2, which recovers the plan offset in the planToAr example.
        val dxEast = dxM * c - dzM * s
        val dyNorth = -(dxM * s + dzM * c)
        return PlanPoint(
            xMm = originPlan.xMm + (dxEast * MM_PER_M).roundToLong(),
            yMm = originPlan.yMm + (dyNorth * MM_PER_M).roundToLong(),
            altMm = originPlan.altMm,
        )
    }

    /**
     * The transient HUD overlay for a snapshot [geometry] (plan millimetres): the draft
     * polyline as a tube, its vertices as spheres (the selected vertex a distinct color),
     * and resolved network junctions as small boxes. Empty for a draft below two points.
     */
    fun buildOverlay(
        geometry: List<PlanPoint>,
        originPlan: PlanPoint,
        placement: ArPlacement,
        junctions: List<SegmentJunction> = emptyList(),
        burialDepthMm: Long? = null,
        selectedIndex: Int? = null,
    ): List<SceneItem> {
        // A single point cannot form a tube, so no vertex spheres are drawn either.
        if (geometry.size < 2) return emptyList()
        fun ar(point: PlanPoint): SceneSpan3 = planToAr(point, originPlan, placement, burialDepthMm)
        // The capacity holds one tube, one sphere per vertex and at most one box per junction.
        val items = ArrayList<SceneItem>(1 + geometry.size + junctions.size)
        items += SceneItem(
            id = DRAFT_ITEM_ID,
            kind = SceneKind.TUBE,
            points = geometry.map(::ar),
            radiusM = DRAFT_RADIUS_M,
            colorArgb = DRAFT_COLOR,
        )
        val last = geometry.size - 1
        geometry.indices.forEach { index ->
            val isEndpoint = index == 0 || index == last
            // The index is checked against 0 before last, so the start and end ids stay distinct
            // because geometry has at least two points here.
            val id = when (index) {
                0 -> "ar:endpoint:start"
                last -> "ar:endpoint:end"
                else -> "ar:vertex:$index"
            }
            items += SceneItem(
                id = id,
                kind = SceneKind.SPHERE,
                points = listOf(ar(geometry[index])),
                radiusM = if (isEndpoint) ENDPOINT_RADIUS_M else VERTEX_RADIUS_M,
                colorArgb = when {
                    // The selected colour takes priority over the endpoint colour. An index
                    // outside the geometry colours nothing.
                    selectedIndex != null && index == selectedIndex -> SELECTED_COLOR
                    isEndpoint -> ENDPOINT_COLOR
                    else -> VERTEX_COLOR
                },
            )
        }
        // Junctions are only drawn when materialization succeeds.
        (
            JunctionMaterializer.materialize(
                geometry,
                junctions,
                JunctionRangePolicy.CLAMP,
            ) as? Outcome.Ok
            )?.let { result ->
            result.value.junctions.forEach { resolved ->
                items += SceneItem(
                    id = "ar:junction:${resolved.junction.id}",
                    kind = SceneKind.BOX,
                    points = listOf(ar(resolved.point)),
                    radiusM = JUNCTION_RADIUS_M,
                    colorArgb = JUNCTION_COLOR,
                )
            }
        }
        // Items are ordered tube, then spheres in path order, then junction boxes.
        return items
    }

    /**
     * The index of the control point nearest [target] within [thresholdMm] planar
     * millimetres, else null (the tap hit no vertex).
     */
    fun nearestControlIndex(
        geometry: List<PlanPoint>,
        target: PlanPoint,
        thresholdMm: Double = DEFAULT_PICK_THRESHOLD_MM,
    ): Int? {
        // Empty geometry leaves bestIndex at -1, which the final check turns into null.
        var bestIndex = -1
        var bestDistance = Double.MAX_VALUE
        geometry.forEachIndexed { index, point ->
            val distance = hypot((point.xMm - target.xMm).toDouble(), (point.yMm - target.yMm).toDouble())
            // The comparison is strict, so on a distance tie the lower index wins.
            if (distance < bestDistance) {
                bestDistance = distance
                bestIndex = index
            }
        }
        // The threshold is inclusive. A vertex exactly 1500 mm away is picked with the default
        // threshold.
        return bestIndex.takeIf { it >= 0 && bestDistance <= thresholdMm }
    }

    /**
     * Route one tap at [target] to the active [mode]. The original [draft] is untouched; only
     * [ArTapOutcome.Moved]/[ArTapOutcome.Added] carry a new draft.
     *
     * Insertion splices into the nearest segment ([nearestInsertIndex]) so the path keeps its
     * shape rather than jumping to the tail; an off-path tap still inserts. Move relocates a
     * selected endpoint via [ModelingDraft.resetEndpoints] and an interior vertex via
     * [ModelingDraft.moveVertex].
     */
    fun applyTap(
        mode: ArEditMode,
        draft: ModelingDraft,
        target: PlanPoint,
        selectedIndex: Int? = null,
        thresholdMm: Double = DEFAULT_PICK_THRESHOLD_MM,
    ): ArTapOutcome {
        // Every mode needs at least a two-point draft, which also guarantees that index 0 and the
        // last index are different vertices.
        if (draft.pointCount < 2) return ArTapOutcome.Ignored
        return when (mode) {
            ArEditMode.SELECT -> {
                val index = nearestControlIndex(draft.geometry, target, thresholdMm)
                // A miss returns a rejection message instead of selecting a far vertex; the
                // message points the user to add mode.
                if (index == null) ArTapOutcome.Rejected("附近没有控制点，可切到「新增」模式落点") else ArTapOutcome.Select(index)
            }
            ArEditMode.MOVE -> {
                // Any index outside 0 until pointCount is rejected before it reaches the draft
                // edit calls.
                if (selectedIndex == null || selectedIndex < 0 || selectedIndex >= draft.pointCount) {
                    ArTapOutcome.Rejected("请先选中要移动的控制点")
                } else {
                    val moved =
                        when (selectedIndex) {
                            // Endpoints go through resetEndpoints and only the end being moved is
                            // passed, so index 0 sets start and the last index sets end.
                            0 -> draft.resetEndpoints(start = target)

                            draft.pointCount - 1 -> draft.resetEndpoints(end = target)

                            else -> draft.moveVertex(selectedIndex, target)
                        }
                    when (moved) {
                        is Outcome.Ok -> ArTapOutcome.Moved(moved.value, selectedIndex)
                        is Outcome.Failure -> ArTapOutcome.Rejected(moved.reason.detail ?: "移动失败")
                    }
                }
            }
            ArEditMode.ADD -> {
                // Insertion is never rejected for distance: a tap far from the path still gets the
                // index of the closest segment.
                val insertAt = nearestInsertIndex(draft.geometry, target)
                when (val added = draft.insertVertex(insertAt, target)) {
                    is Outcome.Ok -> ArTapOutcome.Added(added.value, insertAt)
                    is Outcome.Failure -> ArTapOutcome.Rejected(added.reason.detail ?: "新增失败")
                }
            }
        }
    }

    /**
     * The insertion index (1..size-1) splicing [target] between the two nearest adjacent control
     * points by perpendicular (clamped) planar distance — the path segment closest to the tap, so an
     * inserted vertex bends the existing shape instead of appending to the tail. Fewer than two
     * points returns 1.
     */
    fun nearestInsertIndex(points: List<PlanPoint>, target: PlanPoint): Int {
        // The fallback of 1 is not reached from applyTap, which already needs two points.
        if (points.size < 2) return 1
        var bestGap = 0
        var bestDistance = Double.MAX_VALUE
        val lastSegment = points.size - 1
        // Gap g is the segment from points[g] to points[g+1]. Ties keep the earlier segment.
        for (gap in 0 until lastSegment) {
            val distance = distanceToSegment(points[gap], points[gap + 1], target)
            if (distance < bestDistance) {
                bestDistance = distance
                bestGap = gap
            }
        }
        // Example with A(0,0), B(10000,0), C(10000,10000) and a tap at (9000,5000): segment AB is
        // 5000 mm away and segment BC is 1000 mm away. bestGap is 1, so the result is 2 and the
        // new vertex goes between B and C.
        return bestGap + 1
    }

    /** Perpendicular distance from [point] to the planar segment [from]→[to] (clamped to endpoints). */
    private fun distanceToSegment(from: PlanPoint, to: PlanPoint, point: PlanPoint): Double {
        val segX = (to.xMm - from.xMm).toDouble()
        val segY = (to.yMm - from.yMm).toDouble()
        val lengthSquared = segX * segX + segY * segY
        // Two identical consecutive points have zero length, so the distance falls back to the
        // distance from that point and avoids dividing by zero.
        if (lengthSquared <= 0.0) return hypot((point.xMm - from.xMm).toDouble(), (point.yMm - from.yMm).toDouble())
        var fraction = ((point.xMm - from.xMm) * segX + (point.yMm - from.yMm) * segY) / lengthSquared
        // The fraction is clamped so that a tap beyond either end measures to that endpoint, not
        // to the infinite line. The projection before clamping can fall outside 0..1.
        fraction = fraction.coerceIn(0.0, 1.0)
        val nearestX = from.xMm + segX * fraction
        val nearestY = from.yMm + segY * fraction
        return hypot(point.xMm - nearestX, point.yMm - nearestY)
    }
}
