/*
 * Converts a terrain document into a TerrainGrid, nulling null or non-finite cells while keeping
 * row shapes, and returns null when no row holds any cell.
 */
@file:JvmName("ElevationModelKt")

package com.galvevan.core.domain.scene3d

/** DTO 栅格 → 域 [TerrainGrid]（null/非有限值置 null；无行或各行皆空返回 null）。 */
internal fun TerrainDocument.toGrid(): TerrainGrid? {
    val rows = elevations.map { row ->
        row.map { v -> if (v == null || !v.isFinite()) null else v }
    }
    if (rows.isEmpty() || rows.all { it.isEmpty() }) return null
    return TerrainGrid(
        south = south, north = north, west = west, east = east, rows = rows,
    )
}
