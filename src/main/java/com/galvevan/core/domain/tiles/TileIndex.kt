/*
 * Turns `tiles.json` text into a fixed index of the grid cells covered at one zoom level, then
 * answers membership queries. The private constructor means `parse` is the only way to build one:
 * it decodes into `Document`, checks z and tileSize, keeps only coordinates on the lattice, and
 * normalises the format.
 */
package com.galvevan.core.domain.tiles

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * 富化后的 `tiles.json` 文档 —— 某一 LOD 层级下、镶嵌图实际覆盖到的瓦片网格坐标。
 *
 * [z] 为瓦片金字塔层级，取值 `0..22`；[tileSize] 缺省为 256，[format] 缺省为 `jpg`。
 */
class TileIndex private constructor(
    val z: Int,
    val tileSize: Int,
    val format: String,
    val keys: Set<TileKey>,
) {

    /** 单个 z 层级下的瓦片数量。 */
    val count: Int get() = keys.size

    /**
     * 该层级是否覆盖到网格坐标 ([x], [y])。
     *
     * 解析时已只保留该 z 层级 `0 until (1 shl z)` 边长晶格内的坐标。
     */
    fun contains(x: Int, y: Int): Boolean = TileKey(x, y) in keys

    operator fun contains(key: TileKey): Boolean = key in keys

    override fun toString(): String =
        "TileIndex(z=$z, tileSize=$tileSize, format=$format, count=$count)"

    companion object {

        /**
         * Extra fields in the file are skipped instead of failing the decode.
         */
        private val JSON = Json { ignoreUnknownKeys = true }

        /**
         * 解析 `tiles.json` 的文本内容。
         *
         * `tiles` 以 x 坐标字符串为键、该列的 y 坐标列表为值；无法解析或越出晶格的坐标被忽略。
         *
         * @param json 文件内容
         * @return 有效性集合
         * @throws IllegalArgumentException 层级或瓦片尺寸非法时
         */
        fun parse(json: String): TileIndex {
            val doc = JSON.decodeFromString<Document>(json)
            require(doc.z in 0..22) { "瓦片层级非法: ${doc.z}" }
            require(doc.tileSize > 0) { "瓦片尺寸非法: ${doc.tileSize}" }
            // Highest valid index per axis; for example z=3 gives (1 shl 3) - 1 = 7, so x and y
            // must lie in 0..7.
            val lattice = (1 shl doc.z) - 1
            val keys = buildSet {
                doc.tiles.forEach { (xKey, ys) ->
                    val x = xKey.toIntOrNull() ?: return@forEach
                    if (x !in 0..lattice) return@forEach
                    // buildSet merges duplicate y values, so count is the number of distinct
                    // cells.
                    ys.forEach { y -> if (y in 0..lattice) add(TileKey(x, y)) }
                }
            }
            // " PNG " becomes "png", and a blank format falls back to "jpg".
            return TileIndex(doc.z, doc.tileSize, doc.format.trim().lowercase().ifEmpty { "jpg" }, keys)
        }
    }

    @Serializable
    private data class Document(
        val z: Int,
        val tileSize: Int = 256,
        val format: String = "jpg",
        val tiles: Map<String, List<Int>> = emptyMap(),
    )
}
