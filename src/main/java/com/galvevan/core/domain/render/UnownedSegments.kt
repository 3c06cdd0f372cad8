/*
 * Converts pipeline segments whose names yield no ledger id into scene-metre polylines for
 * fallback rendering. Each plan polyline is shifted to the anchor's plan position, scaled from
 * millimetres to metres and summed for length. Segments with fewer than two usable points or
 * near-zero length are dropped. Each remaining segment's vertex mean is then measured against one
 * shared center, either passed in or the median of all means, to set the outlier flag.
 */
package com.galvevan.core.domain.render

import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.geo.GeoBridge
import com.galvevan.core.domain.routemenu.RouteMenuBuilder
import com.galvevan.core.domain.topology.ScenePoint

/**
 * 无台账 รหัส 段的物理回退渲染（纯函数，domain 内，不 import android）。
 *
 * 只处理 [RouteMenuBuilder.ledgerIdFromSegmentName] 取不到台账 id 的段，
 * 将其平面折线转为场景米坐标，并标出离中心过远的 [UnownedSegment.outlier]。
 */
object UnownedSegments {
    /**
     * Segments whose total polyline length is at or below this many metres are dropped as
     * degenerate.
     */
    const val ZERO_LENGTH_M = 0.01

    // 段中点与中心的距离超过此阈值（场景米，即 100km）即标为 outlier；不裁点。
    const val OUTLIER_DISTANCE_M = 100000.0

    /**
     * @param segments 全量 PipelineSegment（内部滤出无台账 id 者）。
     * @param anchorLatDeg/anchorLonDeg WGS84 锚点，作为场景坐标原点。
     * @param referenceCenter 离群判定所用的中心；null 时由本函数用各段中点的中位数现算。
     */
    fun from(
        segments: List<PipelineSegment>,
        bridge: GeoBridge,
        anchorLatDeg: Double = 35.581667,
        anchorLonDeg: Double = 109.254444,
        referenceCenter: ScenePoint? = null,
    ): List<UnownedSegment> {
        if (segments.isEmpty()) return emptyList()
        // If the bridge cannot project the anchor, nothing is returned.
        val anchor = bridge.wgs84ToPlan(anchorLatDeg, anchorLonDeg, 0.0) ?: return emptyList()
        val parsed =
            segments
                .filter { RouteMenuBuilder.ledgerIdFromSegmentName(it.name) == null }
                .mapNotNull { segment ->
                    val pts =
                        segment.planPolyline.mapNotNull { plan ->
                            if (plan.size >= 2) {
                                // Millimetres become metres and the plan y axis is flipped into z;
                                // for example, plan (1500, 2000) with anchor (1000, 3000) gives
                                // (0.5, 1.0).
                                ScenePoint(
                                    (plan[0] - anchor.xMm) / 1000.0,
                                    (anchor.yMm - plan[1]) / 1000.0,
                                )
                            } else {
                                // Vertices with fewer than two coordinates are skipped rather than
                                // failing the whole segment.
                                null
                            }
                        }
                    if (pts.size < 2) return@mapNotNull null
                    var length = 0.0
                    for (i in 0 until pts.size - 1) {
                        val dx = pts[i + 1].x - pts[i].x
                        val dz = pts[i + 1].z - pts[i].z
                        length += kotlin.math.hypot(dx, dz)
                    }
                    if (length <= ZERO_LENGTH_M) return@mapNotNull null
                    // The mid point is the plain mean of the vertices, not the halfway point along
                    // the line.
                    val cx = pts.sumOf { it.x } / pts.size
                    val cz = pts.sumOf { it.z } / pts.size
                    Parsed(segment, pts, ScenePoint(cx, cz), length)
                }
        if (parsed.isEmpty()) return emptyList()

        // 中心：优先用调用方传入的中心；未传才现算各段中点的中位数。
        val center =
            referenceCenter ?: run {
                // The median keeps a few distant segments from dragging the center toward them.
                val medianX = median(parsed.map { it.mid.x })
                val medianZ = median(parsed.map { it.mid.z })
                ScenePoint(medianX, medianZ)
            }

        // outlier：段中点与同一个中心相距 > 阈值。
        return parsed.map { p ->
            val dx = p.mid.x - center.x
            val dz = p.mid.z - center.z
            UnownedSegment(
                id = p.segment.id,
                name = p.segment.name,
                medium = p.segment.medium.name,
                burialDepthMm = p.segment.burialDepthMm?.toLong(),
                points = p.points,
                lengthM = p.lengthM,
                outlier = kotlin.math.hypot(dx, dz) > OUTLIER_DISTANCE_M,
            )
        }
    }

    /**
     * For an even count it averages the two middle values; for example, [9, 1, 5, 3] sorts to [1,
     * 3, 5, 9], giving (3 + 5) / 2 = 4.
     */
    private fun median(values: List<Double>): Double {
        if (values.isEmpty()) return 0.0
        val sorted = values.sorted()
        val mid = sorted.size / 2
        return if (sorted.size % 2 == 1) {
            sorted[mid]
        } else {
            (sorted[mid - 1] + sorted[mid]) / 2.0
        }
    }

    private data class Parsed(
        val segment: PipelineSegment,
        val points: List<ScenePoint>,
        val mid: ScenePoint,
        val lengthM: Double,
    )
}
