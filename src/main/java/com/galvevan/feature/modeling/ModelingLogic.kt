/*
 * Holds the pure plan-space logic behind the modelling editor, working in whole-millimetre plan
 * points. Stored `plan_polyline` rows become points through rowsToPoints, are edited, and are
 * written back with pointsToRows. Edits are placed with nearestInsertIndex and classified with
 * inferOperation. Survey samples are averaged, ranked by tier and checked by the endpoint gate
 * before they may become vertices. The live pose is projected into the same plan frame, and
 * segments are looked up by id or name.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.common.math.Vec3
import com.galvevan.core.device.SessionState
import com.galvevan.core.domain.calibration.CalibrationApplier
import com.galvevan.core.domain.calibration.PlanePoint
import com.galvevan.core.domain.entity.GeometryOperation
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.field.FixTier
import com.galvevan.core.domain.geo.GeoBridge
import com.galvevan.core.domain.geo.PlanPoint
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.render.RenderSegment
import com.galvevan.core.domain.render.TopologyPolylineAssembler
import com.galvevan.core.domain.render.TopologyViewData
import com.galvevan.core.domain.routemenu.RouteMenuBuilder
import com.galvevan.core.domain.topology.ScenePoint

/**
 * Pure, Android-free logic for the 建模 (modelling / as-built) feature.
 *
 * Covers plan-space geometry in millimetres, polyline↔row conversion, the per-tier endpoint gate,
 * the nearest-segment insert index, the scale-bar nice-length, the chainage clamp, the
 * `GeoBridge`/`CalibrationApplier` pose-to-plan bridge and segment resolution by id or name.
 *
 * Coordinate model: plan points are plan-space **millimetres** as `(x, y, alt)` triples.
 */
object ModelingLogic {

    /** Millimetres per metre. */
    const val MM_PER_M: Double = 1000.0

    // ---------------- degenerate-input guards ----------------

    /** Span (metres) below which a segment's plan geometry is treated as degenerate. */
    const val DEGENERATE_SPAN_THRESHOLD_M: Double = 1.0

    /** Span (metres) used for geometry fitting of a degenerate segment. */
    const val DEGENERATE_FIT_SPAN_M: Double = 50.0

    // ---------------- plan-space millimetre geometry ----------------

    /** Euclidean distance between two plan points (mm). */
    fun distanceMm(a: PlanPoint, b: PlanPoint): Double =
        hypot((b.xMm - a.xMm).toDouble(), (b.yMm - a.yMm).toDouble())

    /** Total polyline length (mm); a single point / empty → 0. */
    fun polylineLengthMm(points: List<PlanPoint>): Double {
        var total = 0.0
        // For an empty or one-point list the range `0 until size - 1` is empty, so the loop never
        // runs and the total stays 0.
        for (i in 0 until points.size - 1) total += distanceMm(points[i], points[i + 1])
        return total
    }

    /** 起/终点重合 / degenerate: fewer than 2 vertices, or zero total length. */
    fun isZeroLength(points: List<PlanPoint>): Boolean =
        points.size < 2 || polylineLengthMm(points) <= 0.0

    // ---------------- polyline ↔ plan_polyline rows ----------------

    /** Parse a `plan_polyline` row list into plan points. Rows are `(x, y, alt)` triples in mm;
     *  any missing component defaults to 0. */
    fun rowsToPoints(rows: List<List<Long>>): List<PlanPoint> =
        rows.map { row -> PlanPoint(row.getOrElse(0) { 0L }, row.getOrElse(1) { 0L }, row.getOrElse(2) { 0L }) }

    /** Serialize plan points back to `plan_polyline` rows (always `[x, y, alt]`). */
    fun pointsToRows(points: List<PlanPoint>): List<List<Long>> =
        points.map { pt -> listOf(pt.xMm, pt.yMm, pt.altMm) }

    /** Arithmetic mean of plan samples (mm), rounded to whole millimetres. Returns null for an
     *  empty list. */
    fun averagePlan(points: List<PlanPoint>): PlanPoint? {
        // Sums are kept in Double so that adding many large millimetre values cannot overflow
        // Long.
        if (points.isEmpty()) return null
        var sx = 0.0
        var sy = 0.0
        var sa = 0.0
        for (p in points) {
            sx += p.xMm
            sy += p.yMm
            sa += p.altMm
        }
        val n = points.size
        // roundToLong sends ties toward positive infinity: x values 1 and 2 average to 2, while -1
        // and -2 average to -1.
        return PlanPoint((sx / n).roundToLong(), (sy / n).roundToLong(), (sa / n).roundToLong())
    }

    /** The best quality tier a set of samples reached — `FIXED` > `FLOAT` > `SINGLE` > `NONE`. */
    fun bestTier(tiers: List<FixTier>): FixTier = tiers.maxByOrNull { it.rank() } ?: FixTier.NONE

    /**
     * Ranks exist only to order tiers for bestTier. Because the `when` over the enum is
     * exhaustive, a new FixTier value must be given a rank here before the code compiles.
     */
    private fun FixTier.rank(): Int = when (this) {
        FixTier.FIXED -> 3; FixTier.FLOAT -> 2; FixTier.SINGLE -> 1; FixTier.NONE -> 0
    }

    // ---------------- endpoint quality gate ----------------

    /** What the per-endpoint gate decides for a given quality tier. */
    enum class GateDecision {
        /** Fixed solution — placement allowed. */
        ALLOW,
        /** Float solution — reduced precision; confirm before placing. */
        CONFIRM,
        /** Single / none — a plan point may NOT be placed from this sample. */
        BLOCK,
    }

    /** The gate result carrying a human-readable message alongside the decision. */
    data class EndpointGate(
        val decision: GateDecision,
        val message: String,
    ) {
        /** True when placement is permitted (a float needs a follow-up confirm). */
        val canPlace: Boolean get() = decision != GateDecision.BLOCK
    }

    /**
     * Evaluate the per-endpoint gate for the estimated quality [tier]. 未达固定解 不可落点:
     * `SINGLE` / `NONE` block placement; `FIXED` allows; `FLOAT` allows with a confirm prompt.
     */
    fun endpointGate(tier: FixTier): EndpointGate = when (tier) {
        // Each tier maps to exactly one decision, and the exhaustive `when` means every tier
        // reaches the gate. canPlace is true for both ALLOW and CONFIRM.
        FixTier.FIXED -> EndpointGate(GateDecision.ALLOW, "固定解：可落点")
        FixTier.FLOAT -> EndpointGate(GateDecision.CONFIRM, "浮动解：精度降权，需确认后落点")
        FixTier.SINGLE -> EndpointGate(GateDecision.BLOCK, "单点解：不可落点，请等待固定解")
        FixTier.NONE -> EndpointGate(GateDecision.BLOCK, "无解：不可落点，请检查天线架设与差分链路")
    }

    // ---------------- edit-mode interactions (pure) ----------------

    /**
     * Index at which a new vertex inserts into the polyline so it lands on the NEAREST segment to
     * [target]. Returns the insert position `i+1` for segment `(i, i+1)`; ties → earliest segment.
     * A polyline shorter than 2 returns 1.
     */
    fun nearestInsertIndex(points: List<PlanPoint>, target: PlanPoint): Int {
        // With fewer than two points there is no segment to measure against, so the index right
        // after the first slot is returned.
        if (points.size < 2) return 1
        var best = 0
        var bestDist = Double.MAX_VALUE
        for (i in 0 until points.size - 1) {
            val d = distanceToSegment(points[i], points[i + 1], target)
            // The strict `<` keeps the earlier segment on ties. Example: for (0,0),(10,0),(10,10)
            // and target (12,5), segment 0 is about 5.39 away and segment 1 is 2 away, so the
            // result is 2.
            if (d < bestDist) {
                bestDist = d
                best = i
            }
        }
        return best + 1
    }

    /** Distance (mm) from [p] to the segment [a]–[b], clamped to the segment span. */
    fun distanceToSegment(a: PlanPoint, b: PlanPoint, p: PlanPoint): Double {
        val dx = (b.xMm - a.xMm).toDouble()
        val dy = (b.yMm - a.yMm).toDouble()
        val lenSq = dx * dx + dy * dy
        // When a and b coincide the projection would divide by zero, so the distance to that
        // single point is used instead.
        if (lenSq <= 0.0) return distanceMm(a, p)
        // t is the projection of p onto the line through a and b, clamped to 0..1. Example:
        // a=(0,0), b=(10,0), p=(15,5) gives t=1.5, clamped to 1, which lands on (10,0) and a
        // distance of about 7.07.
        val t = (((p.xMm - a.xMm) * dx + (p.yMm - a.yMm) * dy) / lenSq).coerceIn(0.0, 1.0)
        val cx = a.xMm + t * dx
        val cy = a.yMm + t * dy
        return hypot(p.xMm - cx, p.yMm - cy)
    }

    /**
     * Classify the topology [GeometryOperation] for a committed draft [draft] against the segment's
     * [original] geometry.
     */
    fun inferOperation(original: List<PlanPoint>, draft: List<PlanPoint>): GeometryOperation = when {
        // The vertex count is checked first, so a draft that both adds a vertex and moves an
        // endpoint is still reported as INSERT_VERTEX. An unchanged draft falls through to
        // SET_GEOMETRY, so isGeometryUnchanged is the separate test for no change.
        draft.size > original.size -> GeometryOperation.INSERT_VERTEX
        draft.size < original.size -> GeometryOperation.DELETE_VERTEX
        // same vertex count but a moved first or last point → endpoint re-survey
        original.isNotEmpty() && draft.isNotEmpty() &&
            (original.first() != draft.first() || original.last() != draft.last()) ->
            GeometryOperation.RESURVEY_ENDPOINT
        else -> GeometryOperation.SET_GEOMETRY
    }

    /** True when [draftGeometry] equals the segment's current plan polyline. */
    fun isGeometryUnchanged(segment: PipelineSegment, draftGeometry: List<PlanPoint>): Boolean =
        rowsToPoints(segment.planPolyline) == draftGeometry

    /**
     * Semantic description for the canvas — names the segment, endpoint count and mode; a blank
     * segment name reads as 未命名.
     */
    fun canvasDescription(segmentName: String, pointCount: Int, modeLabel: String): String {
        // ifBlank also treats a name made only of whitespace as missing.
        val name = segmentName.ifBlank { "未命名" }
        return "纠偏画布：段 $name，共 $pointCount 个端点，当前模式：$modeLabel"
    }

    /** Semantic description for the 3D overlay view. */
    fun sceneDescription(segmentName: String, itemCount: Int): String {
        val name = segmentName.ifBlank { "未命名" }
        return "三维叠加视图：段 $name，可见元素 $itemCount 个"
    }

    // ---------------- scale bar / chainage fine-tune ----------------

    /**
     * A "nice" round scale-bar length (metres) for a zoom where [pxPerMeter] pixels span one metre
     * and the bar should target ~[targetPx] pixels wide: the largest {1,2,5,10}×10ⁿ that still fits.
     * Returns 0 for a non-positive or non-finite zoom.
     */
    fun niceScaleLengthM(pxPerMeter: Double, targetPx: Double = 80.0): Double {
        // The NaN and infinity checks come first, so log10 below never receives a zero, negative
        // or non-finite value from the zoom.
        if (pxPerMeter <= 0.0 || pxPerMeter.isInfinite() || pxPerMeter.isNaN()) return 0.0
        val candidateM = targetPx / pxPerMeter
        // The candidate is checked again because a non-positive or NaN targetPx, or a very small
        // zoom, can still give an unusable quotient.
        if (candidateM <= 0.0 || candidateM.isInfinite() || candidateM.isNaN()) return 0.0
        // Example: pxPerMeter=3 with the default target gives a candidate of 26.67 m and pow=10.
        // The steps are 10, 20, 50 and 100, so 20 m is returned.
        val pow = 10.0.pow(floor(log10(candidateM)))
        return listOf(1.0, 2.0, 5.0, 10.0).map { it * pow }.lastOrNull { it <= candidateM } ?: pow
    }

    /**
     * Clamp a chainage for the fine-tune input: non-finite → 0, finite → bounded to the segment
     * `[0, lengthM]`.
     */
    fun clampChainage(chainageM: Double, segmentLengthM: Double): Double {
        if (chainageM.isNaN() || chainageM.isInfinite()) return 0.0
        // Raising the upper bound to at least 0 keeps coerceIn's minimum from exceeding its
        // maximum. For a length of -3 the result is 0, and for chainage 12.5 on a 10 m segment it
        // is 10.
        return chainageM.coerceIn(0.0, segmentLengthM.coerceAtLeast(0.0))
    }

    // ---------------- live pose → plan ----------------

    /**
     * Project the live [com.galvevan.core.device.SessionState.pose] into plan coordinates via the
     * optional [applier] and [geoBridge].
     *
     * Returns null when the session has no origin or no pose, or when the resulting position is
     * not finite.
     */
    fun poseToPlan(
        session: SessionState,
        geoBridge: GeoBridge,
        applier: CalibrationApplier? = null,
    ): PlanPoint? {
        // The origin is required because enuToPlan projects relative to it. Without an origin or a
        // pose no plan point is produced.
        val origin = session.origin ?: return null
        val pose = session.pose ?: return null
        var eastM = pose.eastM
        var northM = pose.northM
        var upM = pose.upM
        // Correct the pose through the applier unless the session calibration is already active.
        if (applier != null && !session.calibration.active) {
            val corrected = applier.apply(PlanePoint(eastM, northM, upM))
            eastM = corrected.eastM
            northM = corrected.northM
            upM = corrected.upM
        }
        // The finite check runs after correction, so a non-finite result from the applier is also
        // rejected.
        if (eastM.isInfinite() || eastM.isNaN() || northM.isInfinite() || northM.isNaN() ||
            upM.isInfinite() || upM.isNaN()
        ) {
            return null
        }
        // Coordinates narrow to Float here. Near 100 000 m a Float step is about 8 mm, so large
        // offsets lose sub-centimetre detail.
        return geoBridge.enuToPlan(origin, Vec3(eastM.toFloat(), northM.toFloat(), upM.toFloat()))
    }

    /**
     * Element-type prefixes that 3D item ids may carry (`tube:{seg}` / `segment:{seg}`); stripping
     * one yields the bare segment reference. Ids with no recognized prefix pass through unchanged.
     */
    private val ITEM_ID_PREFIXES = listOf("tube:", "segment:")

    /**
     * Only the first matching prefix is removed, and only once, so "tube:segment:x" becomes
     * "segment:x".
     */
    fun stripItemPrefix(id: String): String {
        for (prefix in ITEM_ID_PREFIXES) {
            if (id.startsWith(prefix)) return id.substring(prefix.length)
        }
        return id
    }

    /** Outcome of [resolveSegment]: the matched [Found] option, an [Ambiguous] name shared by more
     *  than one option, or [NotFound] when nothing matched. */
    sealed interface SegmentResolution {
        data class Found(val option: SegmentOption) : SegmentResolution
        /**
         * Carries the text that was searched for: the trimmed name when one was given, otherwise
         * the raw id, or empty when neither was given.
         */
        data class NotFound(val query: String) : SegmentResolution
        /** More than one 段 shared the name; names the duplicate and how many matched. */
        data class Ambiguous(val name: String, val count: Int) : SegmentResolution
    }

    /**
     * Resolve a 段 among [options] by id → exact 段名 OR the stripped 3D item prefix name →
     * else [SegmentResolution.NotFound]. The prefix-stripped name is only tried when it differs
     * from the raw id.
     *
     * For a name match, more than one option with that name returns [SegmentResolution.Ambiguous],
     * exactly one returns [SegmentResolution.Found], and none moves on to the next candidate.
     * An exact id match always wins first.
     */
    fun resolveSegment(
        options: List<SegmentOption>,
        segmentId: String?,
        segmentName: String?,
    ): SegmentResolution {
        // Blank or whitespace-only ids and names are treated as absent.
        val id = segmentId?.trim()?.takeIf { it.isNotEmpty() }
        if (id != null) {
            options.firstOrNull { it.id == id }?.let { return SegmentResolution.Found(it) }
        }
        val name = segmentName?.trim()?.takeIf { it.isNotEmpty() }
        // Example: the id "tube:S1" that matches no option id gives the candidate "S1". An id such
        // as "tube:" strips to empty and is dropped.
        val strippedName = id?.let { stripItemPrefix(it) }
            ?.takeIf { it.isNotEmpty() && it != id }
        // The explicit name is tried before the stripped id. An ambiguity on the name is returned
        // at once, without trying the stripped id.
        for (candidate in listOfNotNull(name, strippedName)) {
            val matches = options.filter { it.name == candidate }
            when {
                // exactly one → unambiguous
                matches.size == 1 -> return SegmentResolution.Found(matches[0])
                // >1 → ambiguous: refuse and name the duplicate (never select the first)
                matches.size > 1 ->
                    return SegmentResolution.Ambiguous(candidate, matches.size)
                // 0 → fall through (try the next candidate / final NotFound)
                else -> Unit
            }
        }
        // The raw id is reported here, including any item prefix.
        return SegmentResolution.NotFound(name ?: id.orEmpty())
    }
}

internal fun topologyBackgroundPolylines(
    topology: TopologyViewData,
    origin: PlanPoint,
    selectedSegmentName: String? = null,
): List<TopologyBackgroundPolyline> {
    // A null, empty or whitespace-only name becomes null, so no polyline is selected.
    val selectedName = selectedSegmentName?.trim()?.takeIf { name -> name.isNotEmpty() }
    // Each assembled polyline takes its first segment id as its id, else "polyline:<index>". It is
    // selected when any of its segments, looked up by id, yields the selected name from its first
    // ledger id.
    return TopologyPolylineAssembler.assemble(topology.segments).mapIndexed { index, polyline ->
        TopologyBackgroundPolyline(
            id = polyline.segmentIds.firstOrNull() ?: "polyline:$index",
            segmentIds = polyline.segmentIds,
            points = polyline.points.map { point -> point.toPlanMm(origin) },
            selected = selectedName != null && polyline.segmentIds.any { id ->
                topology.segments.firstOrNull { segment -> segment.id == id }
                    ?.let { segment -> pipelineSegmentNameOf(segment) } == selectedName
            },
            room = false,
        )
    }
}

internal fun topologyRoomPolylines(
    topology: TopologyViewData,
    origin: PlanPoint,
    selectedSegmentName: String? = null,
): List<TopologyBackgroundPolyline> {
    val selectedName = selectedSegmentName?.trim()?.takeIf { name -> name.isNotEmpty() }
    // Room polylines are filled and match the selection on their own name rather than on a
    // ledger-derived one.
    return topology.roomPolylines.map { polyline ->
        TopologyBackgroundPolyline(
            id = polyline.segmentId,
            segmentIds = listOf(polyline.segmentId),
            points = polyline.points.map { point -> point.toPlanMm(origin) },
            selected = selectedName != null && polyline.name == selectedName,
            room = true,
        )
    }
}

internal fun rankAttributeNodes(nodes: List<PipelineNode>, geometry: List<PlanPoint>): List<AttributeNodeCandidate> =
    if (geometry.isEmpty()) {
        // Without geometry there is no distance, so candidates are ordered by name alone with a
        // null distance.
        nodes.sortedBy { it.name }.map { node -> AttributeNodeCandidate(node, null) }
    } else {
        // The distance is to the single point, or to the nearest of the consecutive segments. For
        // example, 2500 mm gives distanceM 2.5, and ties are ordered by name.
        nodes.map { node ->
            val point = PlanPoint(node.planXmm, node.planYmm, node.elevationMm?.toLong() ?: 0)
            val globalDistanceMm = if (geometry.size < 2) {
                ModelingLogic.distanceMm(geometry[0], point)
            } else {
                (0 until geometry.lastIndex).minOf { index ->
                    ModelingLogic.distanceToSegment(geometry[index], geometry[index + 1], point)
                }
            }
            AttributeNodeCandidate(node, globalDistanceMm / 1_000.0)
        }.sortedWith(compareBy({ it.distanceM ?: Double.MAX_VALUE }, { it.node.name }))
    }

/** Converts a scene point in metres (x, z) to plan millimetres relative to [origin]; scene z is subtracted from plan y. */
private fun ScenePoint.toPlanMm(origin: PlanPoint) = PlanPoint(
    xMm = origin.xMm + (x * 1_000.0).roundToLong(),
    yMm = origin.yMm - (z * 1_000.0).roundToLong(),
    altMm = 0,
)

/**
 * Yields null for a segment with no ledger ids, and such a segment never matches a selection.
 */
private fun pipelineSegmentNameOf(segment: RenderSegment) =
    segment.ledgerIds.firstOrNull()?.let { ledgerId -> RouteMenuBuilder.segmentNameFromLedgerId(ledgerId) }
