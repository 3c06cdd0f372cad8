/*
 * Builds a 2D polyline from raw points by dropping near-duplicate vertices and precomputing
 * cumulative lengths. It then maps any point to a chainage and signed lateral offset along the
 * line, and maps a chainage back to a point. Instances come only from build, so every line has at
 * least two vertices and cumulativeM lines up with points index for index.
 */
package com.galvevan.core.domain.drill

import kotlin.math.hypot
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * Polilinea 2D (metri) con ascissa cumulata per ogni vertice.
 *
 * [project] proietta un punto su ciascun segmento, tiene il più vicino (clamp sul
 * segmento, non sulla retta infinita: oltre le estremità torna il vertice più vicino)
 * e restituisce ascissa curvilinea + distanza laterale con segno + segment-index +
 * punto proiettato. La distanza si accumula lungo la linea.
 *
 * [build] normalizza la forma: punti quasi coincidenti (<[MIN_SEGMENT_M]) vengono fusi,
 * una polilinea degenere (<2 punti "distinti") non esiste → `null`.
 */
class DrillLine private constructor(
    val points: List<Vec2>,
    /** cumulativeM[0] == 0, cumulativeM[i] = lunghezza di points[0..i]. */
    val cumulativeM: List<Double>,
) {
    /**
     * This is the last cumulative length; lines from build always have entries, so the zero
     * fallback does not apply to them.
     */
    val totalM: Double get() = cumulativeM.lastOrNull() ?: 0.0

    fun project(p: Vec2): DrillProjection {
        var bestChainage = 0.0
        // Starting at MAX_VALUE lets the first non-degenerate segment always win; if every segment
        // were skipped, the result would stay at chainage 0 on the first vertex.
        var bestDist = Double.MAX_VALUE
        var bestIndex = 0
        var bestPoint = points.first()
        var bestSide = 0
        for (i in 0 until points.size - 1) {
            val a = points[i]
            val b = points[i + 1]
            val sx = b.x - a.x
            val sy = b.y - a.y
            val len2 = sx * sx + sy * sy
            if (len2 <= 1e-9) continue
            // The projection parameter is clamped to the segment. With a=(0,0), b=(10,0) and
            // p=(15,3), the raw 1.5 becomes 1, so the foot is b and d is hypot(5,3).
            val t = (((p.x - a.x) * sx + (p.y - a.y) * sy) / len2).coerceIn(0.0, 1.0)
            val fx = a.x + t * sx
            val fy = a.y + t * sy
            val d = hypot(p.x - fx, p.y - fy)
            // Strict less-than keeps the earlier segment on ties, so a point equidistant from two
            // segments takes the lower segmentIndex.
            if (d < bestDist) {
                bestDist = d
                bestChainage = cumulativeM[i] + t * sqrt(len2)
                bestIndex = i
                bestPoint = Vec2(fx, fy)
                // Il segno del prodotto vettoriale tratta × (p - a) indica il lato della tratta su cui sta p.
                val cross = sx * (p.y - a.y) - sy * (p.x - a.x)
                // A positive cross product puts p on the counterclockwise side of a→b (the left
                // when y points up), and points exactly on the segment's line count as side +1.
                bestSide = if (cross >= 0.0) 1 else -1
            }
        }
        return DrillProjection(
            chainageM = bestChainage,
            lateralM = bestSide * bestDist,
            point = bestPoint,
            segmentIndex = bestIndex,
        )
    }

    /** Punto 2D a ascissa [chainageM] (clamp [0, totalM]). */
    fun pointAt(chainageM: Double): Vec2 {
        // Out-of-range chainages are clamped, so -3 returns the first vertex and totalM+5 returns
        // the last.
        val cs = chainageM.coerceIn(0.0, totalM)
        if (points.size == 1) return points.first()
        for (i in 0 until points.size - 1) {
            val c0 = cumulativeM[i]
            val c1 = cumulativeM[i + 1]
            // This picks the first segment whose end reaches cs; the last-segment test forces a
            // return even if rounding leaves cs past c1. With cumulativeM [0,10,25] and cs=12, it
            // uses i=1 with t=2/15.
            if (cs <= c1 || i == points.size - 2) {
                val seg = c1 - c0
                val t = if (seg <= 1e-9) 0.0 else ((cs - c0) / seg).coerceIn(0.0, 1.0)
                val a = points[i]
                val b = points[i + 1]
                return Vec2(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y))
            }
        }
        return points.last()
    }

    companion object {
        /** Sotto questa lunghezza due vertici consecutivi sono considerati coincidenti. */
        const val MIN_SEGMENT_M = 0.05

        fun build(raw: List<Vec2>): DrillLine? {
            val pts = ArrayList<Vec2>(raw.size)
            for (p in raw) {
                // Each point is compared with the last kept point, not the previous raw one, so
                // 0.03 m steps still add a vertex once the drift reaches 0.05 m.
                if (pts.isEmpty() || hypot(p.x - pts.last().x, p.y - pts.last().y) >= MIN_SEGMENT_M) {
                    pts.add(p)
                }
            }
            // If all raw points lie within 5 cm of the first kept one, only one vertex survives
            // and no line is returned.
            if (pts.size < 2) return null
            val cum = ArrayList<Double>(pts.size)
            cum.add(0.0)
            for (i in 1 until pts.size) {
                // For (0,0),(3,4),(3,10), this yields cumulative lengths 0, 5 and 11.
                cum.add(cum[i - 1] + hypot(pts[i].x - pts[i - 1].x, pts[i].y - pts[i - 1].y))
            }
            return DrillLine(pts, cum)
        }
    }
}
