/*
 * Builds the 3D overlay for a draft pipe path and provides helpers to turn plan points into scene
 * coordinates and measure scene bounds. `build` projects every plan point through `planToScene`
 * and emits items in a fixed order: one tube for the whole path, a sphere per point, then a box
 * per junction that `JunctionMaterializer` resolves. The returned `Overlay` carries bounds
 * computed by `boundsOf` over all emitted points, plus flags such as `NO_DIAMETER_FLAG`.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.modeling.JunctionMaterializer
import com.galvevan.core.domain.modeling.JunctionRangePolicy
import com.galvevan.core.domain.preview.depthModulatedColorArgb
import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneSpan3

/**
 * Maps a draft (plan [geometry] + [junctions]) into scene items: a tube for the path,
 * spheres for endpoints and vertices, and boxes for materialized junctions.
 */
object ModelingScene {

    /**
     * Added to `Overlay.flags` whenever `build` gets no diameter; the tube then uses
     * `DRAFT_RADIUS_M`.
     */
    const val NO_DIAMETER_FLAG = "draft:path:no-diameter"

    /** Plan coordinates (mm) beyond this magnitude are treated as absolute and shifted by the origin. */
    const val ABSOLUTE_PLAN_THRESHOLD_MM = 1_000_000L
    const val MM_PER_M = 1000.0

    fun planToScene(
        p: PlanPoint,
        burialDepthMm: Long? = null,
        origin: GeoOrigin? = null,
        ySource: List<SceneSpan3>? = null,
    ): SceneSpan3 {
        // A point counts as absolute when either axis exceeds 1,000,000 mm (1 km). For example,
        // xMm = 2,500,000 gives eastM = 2500, and the origin's eastM is subtracted from it.
        val absolute = kotlin.math.abs(p.xMm) > ABSOLUTE_PLAN_THRESHOLD_MM ||
            kotlin.math.abs(p.yMm) > ABSOLUTE_PLAN_THRESHOLD_MM
        val eastM = p.xMm / MM_PER_M
        // Plan Y is negated to become scene Z.
        val northM = -(p.yMm / MM_PER_M)
        val x = if (absolute) eastM - (origin?.eastM ?: 0.0) else eastM
        // Because northM is already negated, adding `origin.northM` equals negating (plan north
        // minus origin north); with no origin the shift is zero.
        val z = if (absolute) northM + (origin?.northM ?: 0.0) else northM
        val burialM = (burialDepthMm ?: 0L) / MM_PER_M
        // A height from the nearest `ySource` sample wins over burial depth; without samples, a
        // 1500 mm burial gives y = -1.5.
        val gridY = nearestY(ySource, x, z)
        val y = gridY ?: (0.0 - burialM)
        return SceneSpan3(x, y, z)
    }

    /**
     * Linear scan by squared XZ distance; on equal distances the earliest sample is kept, and a
     * null or empty source returns null.
     */
    private fun nearestY(source: List<SceneSpan3>?, x: Double, z: Double): Double? {
        if (source.isNullOrEmpty()) return null
        var best = Double.MAX_VALUE
        var y = source.first().y
        for (span in source) {
            val dx = span.x - x
            val dz = span.z - z
            val d = dx * dx + dz * dz
            if (d < best) {
                best = d
                y = span.y
            }
        }
        return y
    }

    fun build(
        geometry: List<PlanPoint>,
        junctions: List<SegmentJunction>,
        burialDepthMm: Long? = null,
        diameterMm: Int? = null,
        origin: GeoOrigin? = null,
        ySource: List<SceneSpan3>? = null,
    ): Overlay {
        // The flag is computed before the size check, so even an empty overlay reports a missing
        // diameter.
        val flags = if (diameterMm == null) listOf(NO_DIAMETER_FLAG) else emptyList()
        // Fewer than two points yields no items and null bounds.
        if (geometry.size < 2) return Overlay(emptyList(), null, flags)

        val pathScene = geometry.map { planToScene(it, burialDepthMm, origin, ySource) }
        val depthMeters = (burialDepthMm ?: 0L) / MM_PER_M
        val colour = depthModulatedColorArgb(DRAFT_COLOR, depthMeters)
        // Diameter in mm divided by 2000 gives radius in metres, so 400 mm becomes 0.2 m.
        val tubeRadius = if (diameterMm != null) diameterMm / 2000.0 else DRAFT_RADIUS_M
        // Capacity covers the tube, one sphere per point and one box per junction.
        val items = ArrayList<SceneItem>(geometry.size + junctions.size + 1)
        items += SceneItem(
            id = DRAFT_ITEM_ID,
            kind = SceneKind.TUBE,
            points = pathScene,
            radiusM = tubeRadius,
            colorArgb = colour,
        )
        pathScene.forEachIndexed { index, p ->
            val isEnd = index == 0 || index == geometry.lastIndex
            // Geometry has at least two points here, so index 0 and `lastIndex` are always
            // distinct endpoints and everything between is a vertex.
            val id = when (index) {
                0 -> "endpoint:start"
                geometry.lastIndex -> "endpoint:end"
                else -> "vertex:$index"
            }
            items += SceneItem(
                id = id,
                kind = SceneKind.SPHERE,
                points = listOf(p),
                radiusM = if (isEnd) ENDPOINT_RADIUS_M else VERTEX_RADIUS_M,
                colorArgb = if (isEnd) ENDPOINT_COLOR else VERTEX_COLOR,
            )
        }

        // `CLAMP` is passed as the range policy for junction positions; if the outcome is not
        // `Ok`, no junction boxes are added and the rest of the overlay is still returned.
        val junctionOutcome = JunctionMaterializer.materialize(
            polyline = geometry,
            junctions = junctions,
            policy = JunctionRangePolicy.CLAMP,
        )
        if (junctionOutcome is Outcome.Ok) {
            junctionOutcome.value.junctions.forEach { jp ->
                items += SceneItem(
                    id = "junction:${jp.junction.id}",
                    kind = SceneKind.BOX,
                    points = listOf(planToScene(jp.point, burialDepthMm, origin, ySource)),
                    radiusM = JUNCTION_RADIUS_M,
                    colorArgb = JUNCTION_COLOR,
                )
            }
        }

        // Bounds span the tube, spheres and boxes together.
        return Overlay(items = items, bounds = boundsOf(items), flags = flags)
    }

    /**
     * Points with any infinite or NaN coordinate are skipped one at a time (`return@forEach`
     * leaves only the inner lambda); if no finite point remains, the result is null.
     */
    fun boundsOf(items: List<SceneItem>): SceneBounds? {
        var minX = Double.POSITIVE_INFINITY; var minY = Double.POSITIVE_INFINITY; var minZ = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY; var maxY = Double.NEGATIVE_INFINITY; var maxZ = Double.NEGATIVE_INFINITY
        var any = false
        items.forEach { item ->
            item.points.forEach { p ->
                if (p.x.isInfinite() || p.x.isNaN() || p.y.isInfinite() || p.y.isNaN() ||
                    p.z.isInfinite() || p.z.isNaN()
                ) return@forEach
                any = true
                if (p.x < minX) minX = p.x; if (p.x > maxX) maxX = p.x
                if (p.y < minY) minY = p.y; if (p.y > maxY) maxY = p.y
                if (p.z < minZ) minZ = p.z; if (p.z > maxZ) maxZ = p.z
            }
        }
        return if (any) SceneBounds(minX, minY, minZ, maxX, maxY, maxZ) else null
    }

    data class Overlay(
        val items: List<SceneItem>,
        val bounds: SceneBounds?,
        val flags: List<String> = emptyList(),
    )

    private const val DRAFT_COLOR = 0xFF00E5FF.toInt()
    private const val ENDPOINT_COLOR = 0xFF64B5F6.toInt()
    private const val VERTEX_COLOR = 0xFFFFD54F.toInt()
    private const val JUNCTION_COLOR = 0xFFFF7043.toInt()
    const val DRAFT_RADIUS_M = 0.18
    private const val ENDPOINT_RADIUS_M = 0.5
    private const val VERTEX_RADIUS_M = 0.3
    private const val JUNCTION_RADIUS_M = 0.35

    const val DRAFT_ITEM_ID = "draft:path"
}
