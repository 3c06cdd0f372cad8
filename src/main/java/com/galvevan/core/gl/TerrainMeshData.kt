package com.galvevan.core.gl

import com.galvevan.core.domain.scene3d.SceneBounds

/**
 * A triangulated terrain mesh: vertex [positions], [normals] and [uvs], indexed by [indices].
 */
data class TerrainMeshData(
    val width: Int,
    val height: Int,
    val vertexCount: Int,
    val triangleCount: Int,
    val positions: FloatArray,
    val normals: FloatArray,
    val uvs: FloatArray,
    val indices: ShortArray,
    /** Elevation range in metres. */
    val minElevationM: Double,
    val maxElevationM: Double,
    /** Scene-space elevation range. */
    val minY: Double,
    val maxY: Double,
    /** Per-corner imagery UVs. */
    val uvCorners: TerrainUvCorners,
    /** Horizontal scene-space extents; default 0. */
    val minX: Double = 0.0,
    val maxX: Double = 0.0,
    val minZ: Double = 0.0,
    val maxZ: Double = 0.0,
) {
    /** Scene-space bounds of the mesh, for camera framing. */
    val horizontalBounds: SceneBounds
        get() = SceneBounds(minX = minX, minY = minY, minZ = minZ, maxX = maxX, maxY = maxY, maxZ = maxZ)

    /** The larger of the X and Z extents. */
    val horizontalSpanM: Double
        get() = maxOf(maxX - minX, maxZ - minZ)
}
