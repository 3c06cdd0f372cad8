/*
 * Holds a grid of elevation samples, ordered north to south, inside latitude and longitude bounds,
 * and answers point queries. A geographic query turns latitude and longitude into fractional row
 * and column positions and clamps them into the grid. It then reads the surrounding samples
 * through the row/column lookup, so a null from any corner makes the whole query null.
 */
package com.galvevan.core.domain.scene3d

import kotlin.math.floor

/**
 * Sampled terrain surface in row-major order (row 0 = north edge).
 *
 * @property rows elevation values in metres; `null` represents a no-data sample
 */
class TerrainGrid(
    val south: Double,
    val north: Double,
    val west: Double,
    val east: Double,
    rows: List<List<Double?>>,
) {
    private val rows: List<List<Double?>> = rows

    /** Number of grid rows (latitude samples). */
    val height: Int = rows.size

    /** Number of grid columns (longitude samples); the shortest row decides. */
    val width: Int = rows.minOfOrNull { it.size } ?: 0

    /** Latitude step between adjacent rows, in decimal degrees. */
    val latStepDeg: Double
        get() = if (height <= 1) 0.0 else (north - south) / (height - 1)

    /** Longitude step between adjacent columns, in decimal degrees. */
    val lonStepDeg: Double
        get() = if (width <= 1) 0.0 else (east - west) / (width - 1)

    /** Elevation at [row], [col]. Returns null out of bounds or no-data. */
    fun elevationAt(row: Int, col: Int): Double? {
        // Only the row is bounds-checked here; for the column, getOrNull returns null when it is
        // past that row's length.
        if (row < 0 || row >= height) return null
        return rows[row].getOrNull(col)
    }

    /**
     * Bilinear interpolation at [latDeg], [lonDeg]. Out-of-bounds or no-data
     * corners mask the entire cell.
     *
     * Grids with a single row or a single column fall back to nearest-sample lookup.
     */
    fun elevationAt(latDeg: Double, lonDeg: Double): Double? {
        // Width is 0 when there are no rows or when any row is empty.
        if (width <= 0 || height <= 0) return null
        if (latDeg.isInfinite() || latDeg.isNaN()) return null
        if (lonDeg.isInfinite() || lonDeg.isNaN()) return null
        // With a single row or column there is no span to interpolate along that axis, so the
        // nearest sample is read instead.
        if (width == 1 || height == 1) {
            val rowIdx = if (height == 1) 0 else nearestIndex(latDeg, north, south, height)
            val colIdx = if (width == 1) 0 else nearestIndex(lonDeg, west, east, width)
            return elevationAt(rowIdx, colIdx)
        }
        // Example: with north 2, south 0 and three rows, latDeg 1.5 gives (2 - 1.5) / 2 = 0.25,
        // times 2 = 0.5, so rows 0 and 1 are mixed half and half. Points outside the bounds clamp
        // to the edge rows.
        val rowFrac = clamp((north - latDeg) / (north - south), 0.0, 1.0) * (height - 1)
        val colFrac = clamp((lonDeg - west) / (east - west), 0.0, 1.0) * (width - 1)
        val row0 = floor(rowFrac).toInt().coerceIn(0, height - 1)
        val col0 = floor(colFrac).toInt().coerceIn(0, width - 1)
        // At the last row or column the neighbour clamps onto the same index, and the mix below is
        // then forced to 0.
        val row1 = (row0 + 1).coerceAtMost(height - 1)
        val col1 = (col0 + 1).coerceAtMost(width - 1)
        // A missing corner returns null instead of blending a partial cell.
        val z00 = elevationAt(row0, col0) ?: return null
        val z01 = elevationAt(row0, col1) ?: return null
        val z10 = elevationAt(row1, col0) ?: return null
        val z11 = elevationAt(row1, col1) ?: return null
        val rowMix = if (row1 == row0) 0.0 else (rowFrac - row0)
        val colMix = if (col1 == col0) 0.0 else (colFrac - col0)
        // Interpolate across columns on both rows, then blend the two results between the rows.
        val top = z00 + (z01 - z00) * colMix
        val bottom = z10 + (z11 - z10) * colMix
        return top + (bottom - top) * rowMix
    }

    /**
     * Round [value] to the nearest grid index in [0, [count] - 1]. Non-finite
     * ratios collapse to 0.
     */
    private fun nearestIndex(value: Double, lo: Double, hi: Double, count: Int): Int {
        val ratio = clamp((value - lo) / (hi - lo), 0.0, 1.0) * (count - 1)
        if (ratio.isInfinite() || ratio.isNaN()) return 0
        // Adding 0.5 before floor rounds halves up, so a ratio of 1.5 becomes index 2.
        return floor(ratio + 0.5).toInt()
    }

    private fun clamp(v: Double, lo: Double, hi: Double): Double = when {
        // A NaN position, such as one produced by a zero-width span, resolves to the low end.
        v.isNaN() -> lo
        v < lo -> lo
        v > hi -> hi
        else -> v
    }
}
