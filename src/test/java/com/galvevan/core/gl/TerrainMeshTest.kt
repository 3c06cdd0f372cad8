package com.galvevan.core.gl

import com.galvevan.core.common.math.Vec3
import com.galvevan.core.domain.geo.GeoBridge
import com.galvevan.core.domain.geo.GeoPoint
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.TerrainGrid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TerrainMeshTest {
    /** Plan millimetres are degrees × 1e6 (1° = 1 km), enough for mesh geometry. */
    private val bridge = object : GeoBridge {
        override fun wgs84ToPlan(latDeg: Double, lonDeg: Double, altM: Double) =
            PlanPoint(Math.round(lonDeg * 1e6), Math.round(latDeg * 1e6), 0)
        override fun planToWgs84(xMm: Long, yMm: Long, altMm: Long) = GeoPoint(yMm / 1e6, xMm / 1e6, 0.0)
        override fun toEnu(origin: GeoPoint, point: GeoPoint) = Vec3(0f, 0f, 0f)
        override fun enuToPlan(origin: GeoPoint, enu: Vec3): PlanPoint? = null
    }

    // 3×3 grid over 2°×2° (2 km), row 0 is the north edge; the centre cell has no data.
    private val grid = TerrainGrid(
        10.0, 12.0, 20.0, 22.0,
        listOf(listOf(10.0, 10.0, 10.0), listOf(20.0, null, 20.0), listOf(30.0, 30.0, 30.0)),
    )

    @Test
    fun gridBecomesAnIndexedMeshAroundTheOrigin() {
        val mesh = TerrainMeshBuilder.build(grid, bridge, verticalScale = 2.0, elevationDatumM = 10.0, originEastM = 21_000.0, originNorthM = 11_000.0)!!
        assertEquals(9, mesh.vertexCount)
        assertEquals(8, mesh.triangleCount)
        // The gap takes the mean of its eight neighbours (20 m); Y = (e − datum) × scale.
        assertEquals(20.0, mesh.positions[4 * 3 + 1].toDouble(), 1e-6)
        assertEquals(10.0, mesh.minElevationM, 0.0)
        assertEquals(30.0, mesh.maxElevationM, 0.0)
        assertEquals(40.0, mesh.maxY, 1e-9)
        // North-west corner: east −1000 m, north +1000 m → scene (−1000, z = −1000).
        assertEquals(-1000f, mesh.positions[0], 1e-3f)
        assertEquals(-1000f, mesh.positions[2], 1e-3f)
        assertEquals(2000.0, mesh.horizontalSpanM, 1e-6)
        assertEquals(TerrainUv(0f, 0f), mesh.uvCorners.northWest)
        assertEquals(TerrainUv(1f, 1f), mesh.uvCorners.southEast)
        // Upward normals on a surface rising to the south.
        assertEquals(true, mesh.normals[4 * 3 + 1] > 0f)

        assertNull(TerrainMeshBuilder.build(TerrainGrid(0.0, 1.0, 0.0, 1.0, listOf(listOf(1.0, 2.0))), bridge))
        assertNull(TerrainMeshBuilder.build(TerrainGrid(0.0, 1.0, 0.0, 1.0, listOf(listOf(null, null), listOf(null, null))), bridge))
    }

    @Test
    fun aGridOfMoreThan32767VerticesGetsItsNormals() {
        // 200 × 200 samples: vertex indices above 32767 are stored as unsigned shorts.
        val big = TerrainGrid(10.0, 12.0, 20.0, 22.0, List(200) { List<Double?>(200) { 10.0 } })
        val mesh = TerrainMeshBuilder.build(big, bridge, originEastM = 21_000.0, originNorthM = 11_000.0)!!
        assertEquals(40_000, mesh.vertexCount)
        assertEquals(1f, mesh.normals[mesh.normals.size - 2], 1e-6f)
    }

    @Test
    fun alignmentScalesOnlyFootprintsFarOutOfProportionWithTheScene() {
        val mesh = TerrainMeshBuilder.build(grid, bridge, originEastM = 21_000.0, originNorthM = 11_000.0)!!
        // 2000 m of terrain over a 1000 m scene is within the 5× band: nothing to do.
        assertNull(TerrainAlignmentPolicy.evaluate(mesh, SceneBounds(-500.0, 0.0, -500.0, 500.0, 1.0, 500.0)))
        assertNull(TerrainAlignmentPolicy.evaluate(mesh, null))

        val small = SceneBounds(90.0, 0.0, 90.0, 110.0, 1.0, 110.0)
        val alignment = TerrainAlignmentPolicy.evaluate(mesh, small)!!
        assertEquals(0.01, alignment.horizontalScale, 1e-9)
        val scaled = TerrainAlignmentPolicy.scaleHorizontally(mesh, alignment)
        // The north-west corner lands 10 m from the scene centre (100, 100); Y is untouched.
        assertEquals(90f, scaled[0], 1e-4f)
        assertEquals(90f, scaled[2], 1e-4f)
        assertEquals(mesh.positions[1], scaled[1], 0f)
    }
}
