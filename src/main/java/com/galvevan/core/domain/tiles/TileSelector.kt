/*
 * Picks which map tiles at one fixed zoom to show in a 3D preview, and reports whether tile mode
 * is on. select first turns the camera into metres per pixel and applies on/off hysteresis. It
 * then drops the four viewport corner rays onto a flat ground plane to get a scene-space coverage
 * rectangle, and clips that rectangle to the terrain. The rectangle is sampled into lat/lon and
 * turned into a tile range. Each indexed tile in that range is projected back into the scene, kept
 * if it overlaps the coverage, and ranked by horizontal distance from the eye.
 */
package com.galvevan.core.domain.tiles

import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.preview.ScreenRay
import com.galvevan.core.domain.preview.pickGround
import com.galvevan.core.domain.preview.screenToRay
import com.galvevan.core.domain.scene3d.GeoLatLonBounds
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneSpan3
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

object TileSelector {
    /**
     * Enable and disable thresholds differ, so a camera hovering near one value does not switch
     * tiles on and off every frame.
     */
    const val ENABLE_BELOW_M_PER_PX: Double = 1.50
    const val DISABLE_ABOVE_M_PER_PX: Double = 1.65
    const val MAX_TILES: Int = 96
    /**
     * Caps the coverage half-width around the camera target, so corner rays that graze the ground
     * far away cannot blow up the tile range.
     */
    const val MAX_COVERAGE_HALF_SPAN_M: Double = 3_000.0
    /**
     * Above this many candidate tiles, selection returns no tiles instead of walking the whole
     * range.
     */
    private const val MAX_CANDIDATE_TILES: Int = 20_000

    /**
     * Divides the visible vertical span at the target distance by the viewport height. Example:
     * distance 100 m and fovY 60° give a span of 2*100*tan(30°) ≈ 115.5 m, which over 770 px is
     * about 0.15 m/px. A non-positive height yields infinity, which select treats as inactive.
     */
    fun groundResolutionMpp(
        camera: PreviewCamera,
        viewportHeightPx: Int,
    ): Double {
        if (viewportHeightPx <= 0) return Double.POSITIVE_INFINITY
        val verticalSpanM =
            2.0 * camera.distanceM * tan(Math.toRadians(camera.fovYDeg) / 2.0)
        return verticalSpanM / viewportHeightPx.toDouble()
    }

    fun select(
        camera: PreviewCamera,
        viewportWidthPx: Int,
        viewportHeightPx: Int,
        terrainBounds: SceneBounds,
        groundY: Double,
        index: TileIndex,
        sceneToGeo: (Double, Double) -> LatLon?,
        geoToScene: (LatLon) -> Pair<Double, Double>?,
        maxTiles: Int = MAX_TILES,
        wasActive: Boolean = false,
    ): TileSelection {
        val mpp = groundResolutionMpp(camera, viewportHeightPx)
        // Hysteresis: once active, tiles stay on until the resolution exceeds the disable threshold.
        val active = if (wasActive) mpp < DISABLE_ABOVE_M_PER_PX else mpp <= ENABLE_BELOW_M_PER_PX
        if (!mpp.isFinite() || !active) {
            return TileSelection(false, mpp, null, emptyList())
        }
        if (viewportWidthPx <= 0 || viewportHeightPx <= 0 || maxTiles <= 0) {
            return TileSelection(false, mpp, null, emptyList())
        }

        // A null intersection means the view misses the terrain, so the result is active but has
        // no coverage and no tiles.
        val rawCoverage = coverageRect(camera, viewportWidthPx.toDouble(), viewportHeightPx.toDouble(), groundY)
        val coverage = intersect(rawCoverage, terrainBounds)
            ?: return TileSelection(true, mpp, null, emptyList())

        // Lat/lon box of the whole terrain, used below to skip tiles outside it. When it is null,
        // that filter is skipped.
        val geoBounds = sceneRectGeoBounds(
            SceneRect(
                terrainBounds.minX,
                terrainBounds.minZ,
                terrainBounds.maxX,
                terrainBounds.maxZ,
            ),
            sceneToGeo,
        )
        val visibleGeo = sceneRectGeoBounds(coverage, sceneToGeo)
            ?: return TileSelection(true, mpp, coverage, emptyList())
        val range = WebMercatorTiles.range(visibleGeo, index.z)
            ?: return TileSelection(true, mpp, coverage, emptyList())
        if (range.count > MAX_CANDIDATE_TILES) {
            return TileSelection(true, mpp, coverage, emptyList())
        }

        // The eye is used only for ranking, by distance in the x/z plane; height is ignored.
        val eye = camera.eye()
        val selected = ArrayList<SelectedTile>()
        for (y in range.y0..range.y1) {
            for (x in range.x0..range.x1) {
                if (!index.contains(x, y)) continue
                val tileBounds = WebMercatorTiles.bounds(index.z, x, y)
                if (geoBounds != null && !tileBounds.intersects(geoBounds)) continue
                // A tile is dropped if any of its corners cannot be mapped into the scene.
                val quad = tileSceneQuad(tileBounds, geoToScene) ?: continue
                if (!quad.intersects(coverage)) continue
                val cx = (quad.minX + quad.maxX) / 2.0
                val cz = (quad.minZ + quad.maxZ) / 2.0
                selected.add(
                    SelectedTile(
                        z = index.z,
                        x = x,
                        y = y,
                        bounds = tileBounds,
                        centerX = cx,
                        centerZ = cz,
                        distanceM = hypot(cx - eye.x, cz - eye.z),
                    ),
                )
            }
        }

        // Nearest tiles come first, and x then y break ties, so the order is deterministic when
        // distances are equal.
        selected.sortWith(compareBy<SelectedTile>({ it.distanceM }, { it.x }, { it.y }))
        // The sublist is copied, so the result does not keep a view into the larger list.
        val bounded = if (selected.size > maxTiles) selected.subList(0, maxTiles).toList() else selected
        return TileSelection(true, mpp, coverage, bounded)
    }

    /**
     * Builds the bounding box of where the corner rays hit the ground. Rays that never reach the
     * ground add nothing.
     */
    private fun coverageRect(
        camera: PreviewCamera,
        viewportW: Double,
        viewportH: Double,
        groundY: Double,
    ): SceneRect {
        val corners =
            listOf(
                camera.screenToRay(0.0, 0.0, viewportW, viewportH),
                camera.screenToRay(viewportW, 0.0, viewportW, viewportH),
                camera.screenToRay(viewportW, viewportH, viewportW, viewportH),
                camera.screenToRay(0.0, viewportH, viewportW, viewportH),
            )
        val hits = ArrayList<SceneSpan3>()
        for (ray in corners) {
            pickGround(ray, groundY)?.let(hits::add)
        }
        val target = camera.target
        // Starting min and max at the target keeps the target inside the rectangle, even when only
        // some corners hit the ground.
        var minX = target.x
        var maxX = target.x
        var minZ = target.z
        var maxZ = target.z
        for (h in hits) {
            minX = minOf(minX, h.x)
            maxX = maxOf(maxX, h.x)
            minZ = minOf(minZ, h.z)
            maxZ = maxOf(maxZ, h.z)
        }
        // No corner ray reaches the ground: use a square around the target sized from the view.
        if (hits.isEmpty()) {
            // Example: distance 100 m and fovY 60° give 100*tan(30°)*1.5 ≈ 86.6 m per side,
            // clamped to between 1 m and the coverage cap.
            val fallbackHalfM = (camera.distanceM * tan(Math.toRadians(camera.fovYDeg) / 2.0) * 1.5)
                .coerceAtLeast(1.0)
                .coerceAtMost(MAX_COVERAGE_HALF_SPAN_M)
            return SceneRect(
                target.x - fallbackHalfM,
                target.z - fallbackHalfM,
                target.x + fallbackHalfM,
                target.z + fallbackHalfM,
            ).normalized()
        }
        // Each edge is clamped to within MAX_COVERAGE_HALF_SPAN_M of the target.
        return SceneRect(
            max(minX, target.x - MAX_COVERAGE_HALF_SPAN_M),
            max(minZ, target.z - MAX_COVERAGE_HALF_SPAN_M),
            min(maxX, target.x + MAX_COVERAGE_HALF_SPAN_M),
            min(maxZ, target.z + MAX_COVERAGE_HALF_SPAN_M),
        ).normalized()
    }

    /**
     * Returns null when the overlap has zero or negative width or depth, so rectangles that only
     * touch at an edge count as disjoint.
     */
    private fun intersect(
        a: SceneRect,
        b: SceneBounds,
    ): SceneRect? {
        val minX = maxOf(a.minX, b.minX)
        val minZ = maxOf(a.minZ, b.minZ)
        val maxX = minOf(a.maxX, b.maxX)
        val maxZ = minOf(a.maxZ, b.maxZ)
        if (maxX > minX && maxZ > minZ) return SceneRect(minX, minZ, maxX, maxZ)
        return null
    }

    /**
     * Converts four corners plus the centre to lat/lon and takes their extent. Unmapped and
     * non-finite samples are ignored, and null comes back when none is usable.
     */
    private fun sceneRectGeoBounds(
        rect: SceneRect,
        sceneToGeo: (Double, Double) -> LatLon?,
    ): GeoLatLonBounds? {
        val centerX = (rect.minX + rect.maxX) / 2.0
        val centerZ = (rect.minZ + rect.maxZ) / 2.0
        val samples =
            listOf(
                sceneToGeo(rect.minX, rect.minZ),
                sceneToGeo(rect.maxX, rect.minZ),
                sceneToGeo(rect.maxX, rect.maxZ),
                sceneToGeo(rect.minX, rect.maxZ),
                sceneToGeo(centerX, centerZ),
            ).filterNotNull()
        if (samples.isEmpty()) return null
        var south = Double.MAX_VALUE
        var north = -Double.MAX_VALUE
        var west = Double.MAX_VALUE
        var east = -Double.MAX_VALUE
        for (sample in samples) {
            if (!sample.latDeg.isFinite() || !sample.lonDeg.isFinite()) continue
            south = minOf(south, sample.latDeg)
            north = maxOf(north, sample.latDeg)
            west = minOf(west, sample.lonDeg)
            east = maxOf(east, sample.lonDeg)
        }
        // If every sample was skipped, south still holds MAX_VALUE, which exceeds north, so the
        // result is null.
        if (south > north || west > east) return null
        return GeoLatLonBounds(south, west, north, east)
    }

    /**
     * Gives the axis-aligned scene box of a tile's four projected corners. It returns null if any
     * corner fails to map or the result is not finite.
     */
    private fun tileSceneQuad(
        bounds: GeoLatLonBounds,
        geoToScene: (LatLon) -> Pair<Double, Double>?,
    ): SceneRect? {
        val corners =
            listOf(
                geoToScene(LatLon(bounds.northDeg, bounds.westDeg)),
                geoToScene(LatLon(bounds.northDeg, bounds.eastDeg)),
                geoToScene(LatLon(bounds.southDeg, bounds.eastDeg)),
                geoToScene(LatLon(bounds.southDeg, bounds.westDeg)),
            )
        if (corners.any { it == null }) return null
        var minX = Double.MAX_VALUE
        var maxX = -Double.MAX_VALUE
        var minZ = Double.MAX_VALUE
        var maxZ = -Double.MAX_VALUE
        for (corner in corners.filterNotNull()) {
            minX = minOf(minX, corner.first)
            maxX = maxOf(maxX, corner.first)
            minZ = minOf(minZ, corner.second)
            maxZ = maxOf(maxZ, corner.second)
        }
        if (!minX.isFinite() || !minZ.isFinite()) return null
        return SceneRect(minX, minZ, maxX, maxZ)
    }
}
