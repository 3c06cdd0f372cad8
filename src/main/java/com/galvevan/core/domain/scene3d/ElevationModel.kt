/*
 * Holds node elevations, per-point segment elevations and an optional terrain grid, and fills gaps
 * when a caller asks for a segment at a given point count. `from` cleans a document into a model.
 * The init block computes globalMedianM once from all valid segment samples, or from node values
 * when there are none. segmentElevationsM uses that median only when a segment has no valid sample
 * at all; otherwise it pads gaps with the mean of the segment's first and last valid samples.
 */
package com.galvevan.core.domain.scene3d

/**
 * 可渲染的高程模型：节点海拔（米）+ 线段逐点海拔（米，null=该点无有效采样），
 * 可选规则 [terrain] 栅格、来源与署名。
 *
 * 线段缺失分层：无任何该段有效采样 → 取全局中位；有有效采样 → 缺失点用首末有效值均值补齐。
 */
class ElevationModel(
    /** 节点名 → 海拔（米）。 */
    val nodesM: Map<String, Double>,
    /** 线段名 → 逐点海拔（米），null=该点无有效采样。 */
    val segmentsM: Map<String, List<Double?>>,
    /** 可选高程规则栅格。 */
    val terrain: TerrainGrid? = null,
    /** 数据来源（取自文档）。 */
    val source: String? = null,
    /** 数据署名文本。 */
    val attribution: String? = null,
) {
    /** 全局中位：所有线段有效值的中位；无则节点值中位；都无返回 0。 */
    val globalMedianM: Double

    /** 无节点、线段与栅格。 */
    val isEmpty: Boolean get() = nodesM.isEmpty() && segmentsM.isEmpty() && terrain == null

    /** 节点海拔；缺失返回 null。 */
    fun nodeElevationM(name: String): Double? = nodesM[name]

    /**
     * 逐点海拔 + 缺失点索引：有效点取原值；缺失点（null 或超出采样长度）取首末有效采样的均值；
     * 该段无任何有效采样时所有点取 [globalMedianM]，且全部计为缺失。
     */
    fun segmentElevationsM(name: String, pointCount: Int): SegmentElevation {
        // A zero or negative count returns empty results without reading any samples.
        if (pointCount <= 0) return SegmentElevation(emptyList(), emptySet())
        val samples = segmentsM[name]
        val validIdx = samples?.indices?.filter { samples[it] != null }.orEmpty()
        if (samples != null && validIdx.isNotEmpty()) {
            // The mean uses only the first and last valid samples, not the ones between. For
            // samples [null, 10, null, 20], the valid indices are 1 and 3, so the mean is 15. A
            // single valid sample is averaged with itself.
            val endMean = validIdx.let { listOf(it.first(), it.last()) }
                .map { samples[it]!! }.average()
            val out = ArrayList<Double>(pointCount)
            val missing = mutableSetOf<Int>()
            for (i in 0 until pointCount) {
                // getOrNull treats indices past the sample list as missing, so a larger pointCount
                // is padded with endMean. Samples beyond pointCount are ignored.
                val v = samples.getOrNull(i)
                if (v != null) out += v else { out += endMean; missing += i }
            }
            return SegmentElevation(out, missing)
        }
        // This applies to an unknown segment name or one whose samples are all null. Every point
        // takes the global median, and every index is reported as missing.
        return SegmentElevation(List(pointCount) { globalMedianM }, (0 until pointCount).toSet())
    }

    companion object {
        /** 空模型单例。 */
        val EMPTY: ElevationModel = ElevationModel(emptyMap(), emptyMap())

        /** 文档 → 模型；滤除 null 与非有限值。 */
        fun from(document: ElevationDocument): ElevationModel {
            // Nodes with null or non-finite values are dropped entirely. Segment points are
            // instead kept as null, so point indices stay aligned.
            val nodes = document.nodes
                .mapValues { it.value }
                .filterValues { it != null && it.isFinite() }
                .mapValues { it.value!! }
            val segments = document.segments.mapValues { (_, elevations) ->
                elevations.map { v -> if (v == null || !v.isFinite()) null else v }
            }
            return ElevationModel(
                nodesM = nodes,
                segmentsM = segments,
                terrain = document.terrain?.toGrid(),
                source = document.source,
                attribution = document.attribution,
            )
        }

        /** 中位数（偶数取中间两值均值；空返回 0）。 */
        private fun medianOf(values: List<Double>): Double {
            if (values.isEmpty()) return 0.0
            val sorted = values.sorted()
            val n = sorted.size
            // For [3, 1, 2] the result is 2. For [4, 1, 3, 2] it is (2 + 3) / 2 = 2.5.
            return if (n % 2 == 1) sorted[n / 2] else (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0
        }

    }

    init {
        val allSegValues = segmentsM.values.flatten().filterNotNull()
        // Node values are used only when no segment has a valid sample. If both are empty, the
        // median is 0.
        globalMedianM = medianOf(allSegValues.ifEmpty { nodesM.values.toList() })
    }
}
