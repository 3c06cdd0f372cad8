/*
 * Turns a lat/lon elevation grid into indexed triangle-mesh arrays for rendering. build first
 * fills elevation gaps with fillMissing, then walks rows north to south, projecting each vertex
 * through the bridge into plan metres about the origin and lifting it with VerticalScale.
 * Positions and UVs are written row-major, buildIndices emits two triangles per cell, and
 * accumulateNormals derives normals from those triangles, so positions must be complete before
 * normals are computed. Bad input short-circuits to null rather than a partial mesh.
 */
package com.galvevan.core.gl

import com.galvevan.core.domain.geo.GeoBridge
import com.galvevan.core.domain.scene3d.TerrainGrid
import com.galvevan.core.domain.scene3d.VerticalScale
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * Builds the ground-mesh geometry from a [TerrainGrid]. Each grid vertex is
 * projected through [bridge] to plan coordinates relative to the given origin,
 * and its height comes from [VerticalScale.groundY] against the elevation datum.
 *
 * Pure & deterministic. Sparse elevation gaps are filled by neighbour averaging
 * (a partially-filled tile keeps a continuous surface); a fully-empty grid,
 * a too-small or too-large grid, or a failed projection yields null.
 */
object TerrainMeshBuilder {

    /** Sane cap so a mis-sized grid can't build an unbounded mesh. */
    const val MAX_VERTICES = 256 * 256

    /**
     * Returns null rather than a partial mesh when the grid is smaller than 2×2, exceeds
     * MAX_VERTICES, has no finite samples or any vertex fails to project; otherwise every array is
     * sized from width × height.
     */
    fun build(
        grid: TerrainGrid,
        bridge: GeoBridge,
        verticalScale: Double = 1.0,
        elevationDatumM: Double = 0.0,
        originEastM: Double = 0.0,
        originNorthM: Double = 0.0,
    ): TerrainMeshData? {
        val w = grid.width
        val h = grid.height
        // Two rows and columns are the minimum because latitudeAt and longitudeAt divide by size
        // minus one and each cell needs four corners.
        if (w < 2 || h < 2) return null

        val count = w * h
        // Example: a 3×3 grid gives 9 vertices, 4 cells and 8 triangles.
        if (count > MAX_VERTICES) return null

        // Vertical scale lifts/sinks the terrain surface relative to the datum;
        // plan position is never scaled.
        val vScale = VerticalScale.normalize(verticalScale)
        // A NaN or infinite datum falls back to zero so it cannot turn every Y value into NaN.
        val datum = if (elevationDatumM.isFinite()) elevationDatumM else 0.0

        val filled = fillMissing(grid)
        if (filled.isEmpty()) return null

        val vertexCount = count
        // The range covers the filled grid, so averaged or median-filled cells count toward min
        // and max elevation too.
        var minH = Double.MAX_VALUE
        var maxH = -Double.MAX_VALUE
        for (row in filled) for (e in row) {
            if (e < minH) minH = e
            if (e > maxH) maxH = e
        }

        val positions = FloatArray(vertexCount * 3)
        val normals = FloatArray(vertexCount * 3) // accumulated, then normalized
        val uvs = FloatArray(vertexCount * 2)
        var minY = Double.MAX_VALUE
        var maxY = -Double.MAX_VALUE
        var minPlanX = Double.MAX_VALUE
        var maxPlanX = -Double.MAX_VALUE
        var minPlanZ = Double.MAX_VALUE
        var maxPlanZ = -Double.MAX_VALUE

        val spanLat = grid.north - grid.south
        val spanLon = grid.east - grid.west

        for (ir in 0 until h) {
            val lat = latitudeAt(grid, ir, h)
            for (ic in 0 until w) {
                val lon = longitudeAt(grid, ic, w)
                // A single failed projection abandons the whole mesh instead of leaving a hole.
                val plan = bridge.wgs84ToPlan(lat, lon, 0.0) ?: return null
                // Plan millimetres to metres about the shared project origin.
                val x = plan.xMm / 1000.0 - originEastM
                val z = -(plan.yMm / 1000.0 - originNorthM) // world Z = -(north)
                val elev = filled[ir][ic]
                val y = VerticalScale.groundY(elev, datum, vScale)

                // Row-major vertex index times three floats: row 1, column 2 of a 3-wide grid
                // lands at (1*3+2)*3 = 15.
                val p = (ir * w + ic) * 3
                positions[p] = x.toFloat()
                positions[p + 1] = y.toFloat()
                positions[p + 2] = z.toFloat()

                // Same mapping as uvAt: u grows eastward from the west edge and v grows southward
                // from the north edge, so the texture's top row sits on the north edge.
                val u = (lon - grid.west) / spanLon
                val v = (grid.north - lat) / spanLat
                val t = (ir * w + ic) * 2
                uvs[t] = u.coerceIn(0.0, 1.0).toFloat()
                uvs[t + 1] = v.coerceIn(0.0, 1.0).toFloat()

                if (y < minY) minY = y
                if (y > maxY) maxY = y
                if (x < minPlanX) minPlanX = x
                if (x > maxPlanX) maxPlanX = x
                if (z < minPlanZ) minPlanZ = z
                if (z > maxPlanZ) maxPlanZ = z
            }
        }

        // Triangulate each quad into two triangles with short indices.
        val tris = buildIndices(w, h)

        accumulateNormals(positions, tris, normals)

        // With north above south and east beyond west, the corner UVs come out as nw (0,0), ne
        // (1,0), sw (0,1) and se (1,1).
        return TerrainMeshData(
            width = w,
            height = h,
            vertexCount = vertexCount,
            triangleCount = tris.size / 3,
            positions = positions,
            normals = normals,
            uvs = uvs,
            indices = tris,
            minElevationM = minH,
            maxElevationM = maxH,
            minY = minY,
            maxY = maxY,
            uvCorners = TerrainUvCorners(
                northWest = uvAt(grid.north, grid.west, grid),
                northEast = uvAt(grid.north, grid.east, grid),
                southWest = uvAt(grid.south, grid.west, grid),
                southEast = uvAt(grid.south, grid.east, grid),
            ),
            minX = minPlanX,
            maxX = maxPlanX,
            minZ = minPlanZ,
            maxZ = maxPlanZ,
        )
    }

    /**
     * Texture UV for a real lat/lon, linear across the grid's bbox: u=0 at the
     * west edge, v=0 at the north edge. A zero-width span gives 0. Clamped to [0, 1].
     */
    fun uvAt(latDeg: Double, lonDeg: Double, grid: TerrainGrid): TerrainUv {
        val spanLat = grid.north - grid.south
        val spanLon = grid.east - grid.west
        // Example: west 5, east 7 and lon 6 give u = 0.5; lon 8 gives 1.5, which is clamped to 1.
        val u = if (spanLon == 0.0) 0.0 else (lonDeg - grid.west) / spanLon
        val v = if (spanLat == 0.0) 0.0 else (grid.north - latDeg) / spanLat
        return TerrainUv(u.coerceIn(0.0, 1.0).toFloat(), v.coerceIn(0.0, 1.0).toFloat())
    }

    /** Grid row 0 is the NORTH edge (descending latitude with row). */
    private fun latitudeAt(grid: TerrainGrid, row: Int, height: Int): Double =
        grid.north + (grid.south - grid.north) * row / (height - 1)

    /**
     * Column 0 is the west edge and column width-1 the east edge; with west 5, east 7 and width 3,
     * column 1 maps to 6.
     */
    private fun longitudeAt(grid: TerrainGrid, col: Int, width: Int): Double =
        grid.west + (grid.east - grid.west) * col / (width - 1)

    /**
     * Fills sparse null/non-finite cells by averaging their finite neighbours,
     * so a partially-surveyed tile stays a continuous surface. Cells still
     * empty after the bounded passes take the median of the known samples.
     * `isEmpty()` ⇒ nothing was sampled.
     */
    private fun fillMissing(grid: TerrainGrid): Array<DoubleArray> {
        val w = grid.width
        val h = grid.height
        // Every cell starts as NaN, which the passes below use to mark a still-missing elevation.
        val out = Array(h) { DoubleArray(w) { Double.NaN } }
        var known = 0
        val all = ArrayList<Double>(w * h)
        for (ir in 0 until h) for (ic in 0 until w) {
            val e = grid.elevationAt(ir, ic)
            if (e != null && e.isFinite()) {
                out[ir][ic] = e
                all.add(e)
                known++
            }
        }
        if (all.isEmpty()) return emptyArray()
        val medianElevation = median(all)
        var remaining = w * h - known
        // The pass bound and the progress=0 check guard against looping forever;
        // anything left falls through to the median fallback.
        var pass = 0
        // Each pass extends the filled region by one cell in every direction, so the longer side
        // plus two passes covers the whole grid; remaining counts the cells still missing.
        val maxPasses = maxOf(w, h) + 2
        // Iterate neighbour averaging until every cell is filled.
        while (remaining > 0 && pass < maxPasses) {
            var progressed = 0
            // Neighbours are read from out while results go to next, so a cell filled in this pass
            // cannot feed its neighbours until the following pass, and the result does not depend
            // on scan order.
            val next = Array(h) { out[it].copyOf() }
            for (ir in 0 until h) for (ic in 0 until w) if (out[ir][ic].isNaN()) {
                var sum = 0.0
                var n = 0
                for (dr in -1..1) for (dc in -1..1) {
                    if (dr == 0 && dc == 0) continue
                    val rr = ir + dr
                    val cc = ic + dc
                    if (rr in 0 until h && cc in 0 until w && !out[rr][cc].isNaN()) {
                        sum += out[rr][cc]
                        n++
                    }
                }
                if (n > 0) {
                    // Plain mean of the known neighbours: a gap touching cells at 10 m and 20 m
                    // becomes 15 m.
                    next[ir][ic] = sum / n
                    progressed++
                }
            }
            // No missing cell touched a known one, so further passes would change nothing.
            if (progressed == 0) break
            for (r in 0 until h) next[r].copyInto(out[r])
            remaining -= progressed
            pass++
        }
        // Any still-empty cell takes the MEDIAN of the known samples — robust to
        // outliers, so it can't seed a one-off spike into the baseline.
        for (ir in 0 until h) for (ic in 0 until w) if (out[ir][ic].isNaN()) out[ir][ic] = medianElevation
        return out
    }

    /** Median: the middle value for odd counts, the mean of the two middle values otherwise. */
    private fun median(values: List<Double>): Double {
        // Example: [3, 1, 2] gives 2, and [4, 1, 3, 2] gives (2 + 3) / 2 = 2.5.
        val s = values.sorted()
        val n = s.size
        return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2.0
    }

    /** Two triangles per grid cell. */
    private fun buildIndices(w: Int, h: Int): ShortArray {
        val cells = (w - 1) * (h - 1)
        val tris = ShortArray(cells * 6)
        var k = 0
        for (r in 0 until h - 1) for (c in 0 until w - 1) {
            // For row 0, column 0 of a 3-wide grid the corners are 0, 1, 3 and 4, giving triangles
            // (0, 3, 1) and (1, 3, 4).
            val i00 = r * w + c
            val i10 = r * w + c + 1
            val i01 = (r + 1) * w + c
            val i11 = (r + 1) * w + c + 1
            // With +Y up, -Z north and +X east, this derives upward normals.
            tris[k++] = i00.toShort(); tris[k++] = i01.toShort(); tris[k++] = i10.toShort()
            tris[k++] = i10.toShort(); tris[k++] = i01.toShort(); tris[k++] = i11.toShort()
        }
        return tris
    }

    /** Per-vertex accumulated face normal, then normalized; degenerate normals become +Y. */
    internal fun accumulateNormals(positions: FloatArray, tris: ShortArray, normals: FloatArray) {
        // Face normals are the raw cross product of two edges, so their length is twice the
        // triangle's area and larger triangles weigh more in each vertex's sum; a trailing
        // incomplete triple is skipped.
        var t = 0
        while (t + 2 < tris.size) {
            val a = (tris[t].toInt() and 0xFFFF) * 3
            val b = (tris[t + 1].toInt() and 0xFFFF) * 3
            val c = (tris[t + 2].toInt() and 0xFFFF) * 3
            val ux = positions[b] - positions[a]
            val uy = positions[b + 1] - positions[a + 1]
            val uz = positions[b + 2] - positions[a + 2]
            val vx = positions[c] - positions[a]
            val vy = positions[c + 1] - positions[a + 1]
            val vz = positions[c + 2] - positions[a + 2]
            // Cross product u × v: for triangle (0, 3, 1), u points south (+Z) and v points east
            // (+X), so only ny = uz * vx is nonzero, and it is positive.
            val nx = uy * vz - uz * vy
            val ny = uz * vx - ux * vz
            val nz = ux * vy - uy * vx
            for (i in intArrayOf(a, b, c)) {
                normals[i] += nx
                normals[i + 1] += ny
                normals[i + 2] += nz
            }
            t += 3
        }
        var i = 0
        while (i < normals.size) {
            val nx = normals[i]
            val ny = normals[i + 1]
            val nz = normals[i + 2]
            val len = sqrt((nx * nx + ny * ny + nz * nz).toDouble()).toFloat()
            // Vertices whose summed normal is near zero or not finite, such as ones touching only
            // degenerate triangles, fall back to straight up.
            if (len.isFinite() && len > 1e-6f) {
                normals[i] = nx / len
                normals[i + 1] = ny / len
                normals[i + 2] = nz / len
            } else {
                normals[i] = 0f; normals[i + 1] = 1f; normals[i + 2] = 0f
            }
            i += 3
        }
    }
}
