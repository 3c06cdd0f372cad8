/*
 * Groups triangle meshes by colour and lays them out one after another in a single vertex stream.
 * It returns draw ranges that each contain at most `maxTrianglesPerBatch` triangles. `plan` reads
 * only the triangle counts and colours from each `Source`, never the vertex data. It returns
 * `mergeOrder`, the order in which the caller must concatenate the source arrays, and each
 * `MergedBatch` gives the triangle range to draw for one colour.
 */
package com.galvevan.core.ar.impl.render

/**
 * 同色合批规划器（纯逻辑）。
 *
 * 把若干「同构网格实例」按材质颜色分组后重排为紧凑的批量顶点缓冲：
 * 每组同色实例合并为一片连续三角形区间，组内按三角形数上限
 * 拆成多个 Batch。
 *
 * 顶点格式：`位置(xyz) + 法线(xyz)`，stride = 24 字节，不含索引，
 * 直接以 `glDrawArrays(GL_TRIANGLES, firstVertex, vertexCount)` 提交。
 *
 * 输入的每份顶点数据由一组连续三角形组成（triangleCount * 3 顶点，
 * 每顶点 3 位置 + 3 法线）。本规划器仅做「分组 + 拼接」；**不**对顶点做
 * 世界位置变换。
 */
class BatchPlanner(
    private val maxTrianglesPerBatch: Int = DEFAULT_MAX_TRIANGLES_PER_BATCH
) {

    init {
        // Every batch needs to take at least one triangle; with 0 the split loop in `plan` would
        // never make progress.
        require(maxTrianglesPerBatch > 0) { "单批三角形上限必须为正" }
    }

    /** 单个同构几何来源：颜色 + 顶点位置 + 法线（不含 GL 句柄）。 */
    class Source(
        val colorArgb: Int,
        val positions: FloatArray,
        val normals: FloatArray
    ) {
        init {
            require(positions.size == normals.size) { "位置与法线数量必须一致" }
            require(positions.size % VERTEX_FLOATS == 0) { "顶点数据长度须为 $VERTEX_FLOATS 的整数倍" }
            // Positions must form whole triangles: the array length must be a multiple of 9
            // floats.
            require(positions.size % (VERTEX_FLOATS * 3) == 0) { "顶点数须为 3 的整数倍（三角形）" }
        }

        /**
         * Counts vertices from the xyz positions array alone; normals are held in a separate array
         * of the same length.
         */
        val vertexCount: Int get() = positions.size / VERTEX_FLOATS
        val triangleCount: Int get() = vertexCount / 3
    }

    /** 单批渲染区间，直接对应一次 `glDrawArrays`。 */
    data class MergedBatch(
        val colorArgb: Int,
        val floatOffsetTriangles: Int,
        val triangleCount: Int
    ) {
        /**
         * Despite the name, the offset is counted in triangles, so triangle 4 starts at vertex 12.
         */
        val firstVertex: Int get() = floatOffsetTriangles * 3
        val vertexCount: Int get() = triangleCount * 3
    }

    /** 规划结果。 */
    class Plan(
        val batches: List<MergedBatch>,
        /**
         * 输入 `sources` 的下标重排顺序：第 `k` 个被合并的源块原在 `sources[plan.mergeOrder[k]]`，
         * 合并后位于 [totalVertexCount] 中的位置与 [batches] 累计顶点区间一致。
         * 调用方按此顺序拼接每份 source 的实际位置/法线数组即可上传 GPU。
         */
        val mergeOrder: List<Int>,
        val totalVertexCount: Int,
        val totalTriangleCount: Int
    ) {
        val isEmpty: Boolean get() = batches.isEmpty()
        val totalFloatCount: Int get() = totalVertexCount * FLOATS_PER_VERTEX
    }

    /**
     * 把同色源块并批排好。
     *
     * 顺序：先按颜色分组（同色连续排列），组内按输入顺序遍历，
     * 组外按颜色首次出现顺序排列。这使同色批连续渲染。
     */
    fun plan(sources: List<Source>): Plan {
        // `LinkedHashMap` keeps colours in the order they first appear. Sources with no triangles
        // are left out of both the groups and `mergeOrder`.
        val byColor = LinkedHashMap<Int, MutableList<Int>>()
        for (i in sources.indices) {
            if (sources[i].triangleCount == 0) continue
            byColor.getOrPut(sources[i].colorArgb) { mutableListOf() }.add(i)
        }
        val batches = ArrayList<MergedBatch>()
        val mergeOrder = ArrayList<Int>()
        var triangleCursor = 0
        for ((colorArgb, indices) in byColor) {
            // Each colour starts a new batch at the current cursor, so batches never mix colours,
            // though one batch may span several sources.
            var triangleOffset = triangleCursor
            var batchTriangles = 0
            for (srcIndex in indices) {
                mergeOrder.add(srcIndex)
                var remaining = sources[srcIndex].triangleCount
                while (remaining > 0) {
                    // Example with a limit of 4 and sources red 3, blue 2, red 3. The result is
                    // red (0,4), red (4,2), blue (6,2), with `mergeOrder` [0,2,1] and 8 triangles,
                    // i.e. 24 vertices.
                    if (batchTriangles == maxTrianglesPerBatch) {
                        batches.add(MergedBatch(colorArgb, triangleOffset, batchTriangles))
                        triangleOffset = triangleCursor
                        batchTriangles = 0
                    }
                    val take = minOf(maxTrianglesPerBatch - batchTriangles, remaining)
                    batchTriangles += take
                    triangleCursor += take
                    remaining -= take
                }
            }
            if (batchTriangles > 0) {
                batches.add(MergedBatch(colorArgb, triangleOffset, batchTriangles))
            }
        }
        return Plan(
            batches = batches,
            mergeOrder = mergeOrder,
            totalVertexCount = triangleCursor * 3,
            totalTriangleCount = triangleCursor
        )
    }

    companion object {
        /** 单批默认三角形上限 = 65535 / 3 = 21845。 */
        const val DEFAULT_MAX_TRIANGLES_PER_BATCH = 65535 / 3

        /** 每顶点的 float 数：位置 3 + 法线 3。 */
        const val FLOATS_PER_VERTEX = 6

        /** 位置字段的 float 数（xyz）。 */
        const val VERTEX_FLOATS = 3
    }
}
