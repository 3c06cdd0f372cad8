/*
 * Turns a dataset of plan points in meters into a scene whose coordinates are meters from a shared
 * origin, with terrain taken from a DEM grid, or into a flat scene when that is not possible. The
 * path is fixed: robust bounds, then the origin at the bounds center, then the GK range check,
 * then the DEM presence check, then projecting the origin to WGS84, then a coverage test. Only
 * after all of that are the datum, the localized scene and the grid bounds computed. The first
 * check that fails returns a fallback built from the unshifted dataset with no elevation. Every
 * bridge call takes plan millimeters, so meter values are multiplied by 1,000 and rounded first.
 */
package com.galvevan.core.domain.scene3d

import com.galvevan.core.domain.geo.GeoBridge
import kotlin.math.hypot
import kotlin.math.roundToLong

/**
 * Builds a geo-referenced [GeoScene] by bridging plan coordinates and WGS84 through
 * [GeoBridge], with terrain from [ElevationModel].
 *
 * [SceneDataset] stores plan coordinates in meters; the bridge works in plan millimeters.
 * When the data is not plausible GK geo data or no usable terrain is present, a flat
 * fallback scene is built instead.
 */
object GeoSceneBuilder {

    /** Points farther than this from the robust center are dropped as outliers. */
    const val OUTLIER_DISTANCE_M: Double = 100_000.0

    /**
     * Ranges that the plan center must fall in, with both ends inclusive, to count as GK data.
     */
    private const val MIN_GK_NORTH_M: Double = 1_000_000.0
    private const val MAX_GK_NORTH_M: Double = 10_000_000.0
    private const val MAX_GK_EAST_M: Double = 1_000_000.0
    private const val MIN_GK_EAST_M: Double = 0.0

    /**
     * Build a [GeoScene]:
     *
     * - [GeoOrigin] = robust plan bounds **center** (not centroid).
     * - Localized [GeoScene.scene] for network/node geometry.
     * - [GeoScene.demGrid] is filled only when a non-null [elevation] with a terrain grid
     *   covering the scene center is present.
     */
    fun build(
        dataset: SceneDataset,
        bridge: GeoBridge,
        elevation: ElevationModel?,
    ): GeoScene {
        // A dataset with no finite points leaves nothing to center on, so it goes straight to the
        // fallback.
        val bounds = robustPlanBounds(dataset)
            ?: return fallback(dataset, reason = "no finite plan points")

        // Origin is the midpoint of the bounds: east 400,000..402,000 gives 401,000, and north
        // 5,700,000..5,701,000 gives 5,700,500, which lies inside both GK ranges.
        val originEast = (bounds.minX + bounds.maxX) / 2.0
        val originNorth = (bounds.minY + bounds.maxY) / 2.0
        if (!isPlausibleGk(originEast, originNorth)) {
            return fallback(dataset, reason = "plan coordinates are not GK geo (local demo data)")
        }

        // A null model and a model with a null terrain grid both lead to the same fallback reason.
        if (elevation == null) {
            return fallback(dataset, reason = "DEM terrain grid missing")
        }
        val terrain = elevation.terrain
            ?: return fallback(dataset, reason = "DEM terrain grid missing")

        // Meters go in as rounded millimeters: 401,000.0 m becomes 401,000,000 mm. The height is
        // passed as zero.
        val originWgs84 = bridge.planToWgs84(
            (originEast * 1_000.0).roundToLong(),
            (originNorth * 1_000.0).roundToLong(),
            0L,
        ) ?: return fallback(dataset, reason = "origin projection failed")

        val planGeoBounds = geoBoundsOf(dataset, bridge)
        // The coverage test checks only the projected scene center against the grid's lat/lon box,
        // with inclusive ends; other points may still lie outside it.
        val inCoverage =
            originWgs84.latDeg in terrain.south..terrain.north &&
                originWgs84.lonDeg in terrain.west..terrain.east
        if (!inCoverage) {
            return fallback(
                dataset,
                reason = "scene center outside DEM (lat=${originWgs84.latDeg}, lon=${originWgs84.lonDeg})",
            )
        }

        // One datum is shared by the scene builder and the grid bounds, so terrain and network
        // heights are offset by the same amount.
        val datum = verticalDatumM(elevation, terrain)
        val origin = GeoOrigin(
            originEast,
            originNorth,
            datum,
        )
        // Points are shifted by the origin before the scene builder sees them, so scene geometry
        // stays near zero rather than in the millions of meters.
        val localized = localize(dataset, origin)
        val localScene = Scene3DBuilder(elevation = elevation, verticalDatumM = datum).build(localized)
        // If projecting any of the four corners fails, the bounds come back null, yet the geo
        // scene is still returned.
        val gridBounds = terrainBoundsOf(terrain, bridge, origin, datum)
        val min = gridMinElevation(terrain)
        val max = gridMaxElevation(terrain)

        return GeoScene(
            scene = localScene,
            origin = origin,
            geoBounds = planGeoBounds,
            terrainBoundsM = gridBounds,
            terrainMinElevationM = min,
            terrainMaxElevationM = max,
            fallbackReason = null,
            terrainGrid = terrain,
            bridge = bridge,
        )
    }

    /**
     * Project WGS84 → local meters relative to [origin], using [GeoBridge].
     *
     * Returns `(east, y3)` with `y3 = originNorthM - planNorthM`.
     */
    fun projectToLocalMeters(
        latDeg: Double,
        lonDeg: Double,
        origin: GeoOrigin,
        bridge: GeoBridge,
    ): Pair<Double, Double>? {
        val plan = bridge.wgs84ToPlan(latDeg, lonDeg, 0.0) ?: return null
        // The bridge returns millimeters, so dividing by 1,000 brings them back to meters before
        // the origin is subtracted.
        val localEast = plan.xMm / 1_000.0 - origin.eastM
        // North is negated: a point 50 m north of the origin gives -50.
        val localNorth = -(plan.yMm / 1_000.0 - origin.northM)
        // Non-finite results count as a failed projection, just like a null from the bridge.
        if (localEast.isInfinite() || localEast.isNaN() || localNorth.isInfinite() || localNorth.isNaN()) {
            return null
        }
        return localEast to localNorth
    }

    /** Geo data only when the plan center lies in the plausible GK range. */
    fun isGeoPlan(dataset: SceneDataset): Boolean {
        // Applies the same center-and-range test that build uses to choose between the geo path
        // and the fallback.
        val b = robustPlanBounds(dataset) ?: return false
        val east = (b.minX + b.maxX) / 2.0
        val north = (b.minY + b.maxY) / 2.0
        return isPlausibleGk(east, north)
    }

    /** Bounds of [robustPlanPoints], or null when there are none. */
    fun robustPlanBounds(dataset: SceneDataset): PlanBounds? {
        val pts = robustPlanPoints(dataset)
        if (pts.isEmpty()) return null
        return PlanBounds(
            minX = pts.minOf { it.first },
            minY = pts.minOf { it.second },
            maxX = pts.maxOf { it.first },
            maxY = pts.maxOf { it.second },
        )
    }

    /**
     * Finite plan points (polyline vertices + nodes) within [OUTLIER_DISTANCE_M] of a proxy
     * center: the median of segment midpoints, or the mean of all points without segments.
     * Falls back to all points when none are within range.
     */
    fun robustPlanPoints(dataset: SceneDataset): List<Pair<Double, Double>> {
        val raw = planPoints(dataset)
        if (raw.isEmpty()) return emptyList()

        // Each segment's midpoint is the plain mean of its vertices, not a length-weighted
        // midpoint; segments with empty polylines are skipped.
        val segMids = dataset.segments.mapNotNull { polylineMidpoint(it.polylineM) }
        val proxy: Pair<Double, Double> = if (segMids.isNotEmpty()) {
            segMids.map { it.first }.median() to segMids.map { it.second }.median()
        } else {
            raw.map { it.first }.average() to raw.map { it.second }.average()
        }
        // Distance uses both axes. A point 80 km east and 70 km north of the proxy is about 106 km
        // away, so it is dropped.
        val robust = raw.filter { (x, y) ->
            hypot(x - proxy.first, y - proxy.second) <= OUTLIER_DISTANCE_M
        }
        // If every point is dropped, all raw points are returned, so the result is empty only when
        // the dataset has no finite points.
        return if (robust.isNotEmpty()) robust else raw
    }

    private fun geoBoundsOf(dataset: SceneDataset, bridge: GeoBridge): GeoLatLonBounds? {
        // Reuses the robust points, so outliers do not widen the lat/lon bounds. Points whose
        // projection fails or is non-finite are skipped.
        val pts = robustPlanPoints(dataset).mapNotNull { (east, north) ->
            if (!east.isFinite() || !north.isFinite()) return@mapNotNull null
            val wgs = bridge.planToWgs84(
                (east * 1_000.0).roundToLong(),
                (north * 1_000.0).roundToLong(),
                0L,
            ) ?: return@mapNotNull null
            wgs
        }.filter { it.latDeg.isFinite() && it.lonDeg.isFinite() }
        if (pts.isEmpty()) return null
        return GeoLatLonBounds(
            southDeg = pts.minOf { it.latDeg },
            westDeg = pts.minOf { it.lonDeg },
            northDeg = pts.maxOf { it.latDeg },
            eastDeg = pts.maxOf { it.lonDeg },
        )
    }

    private fun terrainBoundsOf(grid: TerrainGrid, bridge: GeoBridge, origin: GeoOrigin, datum: Double): SceneBounds? {
        // Corners only: with a curved projection, the edges between corners may bulge beyond the
        // box they span.
        val cornerLatLon = listOf(
            grid.north to grid.west,
            grid.north to grid.east,
            grid.south to grid.west,
            grid.south to grid.east,
        )

        // Start values make the first corner set all four extremes.
        var minX = Double.MAX_VALUE
        var minY = Double.MAX_VALUE
        var maxX = -Double.MAX_VALUE
        var maxY = -Double.MAX_VALUE
        for ((lat, lon) in cornerLatLon) {
            // A single failed corner projection makes the whole result null.
            val (localX, localY) = projectToLocalMeters(lat, lon, origin, bridge) ?: return null
            if (localX < minX) minX = localX
            if (localX > maxX) maxX = localX
            if (localY < minY) minY = localY
            if (localY > maxY) maxY = localY
        }

        val minElev = gridMinElevation(grid) ?: return null
        val maxElev = gridMaxElevation(grid) ?: return null
        // Axes are swapped for the scene: east becomes X, height above the datum becomes Y, and
        // the projected north value becomes Z. Grid heights 120..180 with a datum of 110 give Y
        // from 10 to 70.
        return SceneBounds(
            minX = minX,
            minY = minElev - datum,
            minZ = minY,
            maxX = maxX,
            maxY = maxElev - datum,
            maxZ = maxY,
        )
    }

    /**
     * The datum is the lowest finite height found across grid cells, segment heights and node
     * heights, so every height in the scene is at or above zero relative to it.
     */
    private fun verticalDatumM(elevation: ElevationModel?, grid: TerrainGrid): Double {
        var datum = Double.MAX_VALUE
        var any = false
        for (row in 0 until grid.height) {
            for (col in 0 until grid.width) {
                val meters = grid.elevationAt(row, col)
                if (meters != null && meters.isFinite()) {
                    if (meters < datum) datum = meters
                    any = true
                }
            }
        }
        // The model's own segment and node heights can lower the datum below the lowest grid cell.
        if (elevation != null) {
            elevation.segmentsM.values.forEach { ys ->
                ys.forEach { meters ->
                    if (meters != null && meters.isFinite()) {
                        if (meters < datum) datum = meters
                        any = true
                    }
                }
            }
            elevation.nodesM.values.forEach { meters ->
                val value = meters.toDouble()
                if (value.isFinite()) {
                    if (value < datum) datum = value
                    any = true
                }
            }
        }
        // With no finite heights at all, the datum is 0.0.
        return if (!any || datum.isInfinite() || datum.isNaN()) 0.0 else datum
    }

    /**
     * Returns null when the grid has no finite cell, which also makes the grid bounds null.
     */
    private fun gridMinElevation(grid: TerrainGrid): Double? {
        var min = Double.MAX_VALUE
        var any = false
        for (row in 0 until grid.height) {
            for (col in 0 until grid.width) {
                val meters = grid.elevationAt(row, col)
                if (meters != null && meters.isFinite()) {
                    if (meters < min) min = meters
                    any = true
                }
            }
        }
        return if (any) min else null
    }

    private fun gridMaxElevation(grid: TerrainGrid): Double? {
        var max = -Double.MAX_VALUE
        var any = false
        for (row in 0 until grid.height) {
            for (col in 0 until grid.width) {
                val meters = grid.elevationAt(row, col)
                if (meters != null && meters.isFinite()) {
                    if (meters > max) max = meters
                    any = true
                }
            }
        }
        return if (any) max else null
    }

    /**
     * Only positions change; the copies keep every other field of the segments and nodes.
     */
    private fun localize(dataset: SceneDataset, origin: GeoOrigin): SceneDataset {
        val segs = dataset.segments.map { seg ->
            seg.copy(
                polylineM = seg.polylineM.map { (x, y) ->
                    (x - origin.eastM) to (y - origin.northM)
                },
            )
        }
        val nodes = dataset.nodes.map { node ->
            node.copy(
                planXm = node.planXm - origin.eastM,
                planYm = node.planYm - origin.northM,
            )
        }
        return SceneDataset(segs, nodes)
    }

    /**
     * The reason passed in goes into the detail field, while the reason field always holds the
     * same fixed text.
     */
    private fun fallback(dataset: SceneDataset, reason: String): GeoScene =
        GeoScene(
            scene = Scene3DBuilder(elevation = null).build(dataset),
            origin = null,
            geoBounds = null,
            terrainBoundsM = null,
            terrainMinElevationM = null,
            terrainMaxElevationM = null,
            fallbackReason = "no geo data: fallback flat",
            fallbackDetail = reason,
        )

    /**
     * Non-finite values fail before the range checks are made.
     */
    private fun isPlausibleGk(eastM: Double, northM: Double): Boolean =
        eastM.isFinite() && northM.isFinite() &&
            eastM in MIN_GK_EAST_M..MAX_GK_EAST_M &&
            northM in MIN_GK_NORTH_M..MAX_GK_NORTH_M

    /**
     * Vertices come first, then nodes; any pair with a NaN or infinite part is left out.
     */
    private fun planPoints(dataset: SceneDataset): List<Pair<Double, Double>> {
        val all = ArrayList<Pair<Double, Double>>()
        dataset.segments.forEach { all.addAll(it.polylineM) }
        dataset.nodes.forEach { all.add(it.planXm to it.planYm) }
        return all.filter { (x, y) -> x.isFinite() && y.isFinite() }
    }

    /**
     * Returns null for an empty polyline so that the segment is excluded from the median.
     */
    private fun polylineMidpoint(polyline: List<Pair<Double, Double>>): Pair<Double, Double>? {
        if (polyline.isEmpty()) return null
        val sumX = polyline.sumOf { it.first }
        val sumY = polyline.sumOf { it.second }
        return (sumX / polyline.size) to (sumY / polyline.size)
    }

    /**
     * An odd count takes the middle value, so [1, 3, 5] gives 3. An even count averages the two
     * middle values, so [1, 2, 3, 10] gives 2.5. An empty list gives 0.0.
     */
    private fun List<Double>.median(): Double {
        if (isEmpty()) return 0.0
        val sorted = sorted()
        val mid = sorted.size / 2
        return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2.0
    }
}
