/*
 * Keeps trench configs for each area and segment as one JSON tree string in private
 * SharedPreferences. Every public call re-reads and parses the whole tree, and save writes the
 * whole tree back. load and locate strip the "asset:" prefix from area keys and fill in symmetric
 * default offsets. find returns the stored fields as they are, with zero fallbacks. locate hands
 * the matched key to load, so the two share the same parsing.
 */
package com.galvevan.core.trench

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * N-trench 配置持久化——本地 SharedPreferences。
 *
 * 树形嵌套结构（三层：area → segment → TrenchConfig）：
 *
 *   {
 *     "fp_north": {
 *       "管A": {"count":5,"spacing":1.0,"offsets":[-2,-1,0,1,2],"trenchNo":"T-12"},
 *       "回填1": {"count":1,"spacing":1.0,"offsets":[0]}
 *     },
 *     "proj_east": { "管C": {...} }
 *   }
 *
 * area key 统一为去掉 "asset:" 前缀的形态：asset:xxx.shp ⇒ "xxx.shp"。读取侧多 key 回落。
 */
object TrenchStore {

    private const val PREFS = "trench_store"
    private const val KEY_TREE = "tree"

    /** 读取某 area 下某 segment 的配置；不存在时返回默认配置。 */
    fun load(context: Context, area: String, segment: String): TrenchConfig {
        val root = tree(context)
        val ak = canonicalArea(area)
        // 多 key 回落：① canonical（"asset:xxx" 归一到 "xxx"）；② 带 "asset:" 前缀的 key。
        val s = root.optJSONObject(ak)?.optJSONObject(segment)
            ?: root.optJSONObject("asset:$ak")?.optJSONObject(segment)
            ?: return TrenchConfig()
        // Elements that cannot be read as numbers come back as NaN from optDouble. A missing
        // offsets array becomes an empty list.
        val offs = s.optJSONArray("offsets")?.let { a ->
            (0 until a.length()).map { a.optDouble(it) }
        } ?: emptyList()
        val count = s.optInt("count", 5)
        val spacing = s.optDouble("spacing", 1.0)
        // Offsets are centred on the middle line. For example, count 4 and spacing 1.5 give (i −
        // 1.5) × 1.5, which is −2.25, −0.75, 0.75 and 2.25.
        return TrenchConfig(
            count = count,
            spacing = spacing,
            offsets = offs.ifEmpty {
                // 无 offsets → 按 count/spacing 生成默认对称偏移
                (0 until count).map { i -> (i - (count - 1) / 2.0) * spacing }
            },
            trenchNo = s.optString("trenchNo", ""),
        )
    }

    /** 落盘某 area 的某个管段配置。 */
    fun save(context: Context, area: String, segment: String, config: TrenchConfig) {
        val root = tree(context)
        val ak = canonicalArea(area)
        // If the area key is missing, or holds something that is not an object, a new empty object
        // is put in its place.
        val areaObj = root.optJSONObject(ak) ?: JSONObject().also { root.put(ak, it) }
        val segObj = JSONObject().apply {
            put("count", config.count)
            put("spacing", config.spacing)
            put("offsets", JSONArray(config.offsets))
            // A blank trenchNo is left out of the JSON, so load reads it back as "".
            if (config.trenchNo.isNotBlank()) put("trenchNo", config.trenchNo.trim())
        }
        areaObj.put(segment, segObj)
        // apply updates the in-memory preferences at once, so the next tree() call sees this write
        // before it reaches disk.
        prefs(context).edit().putString(KEY_TREE, root.toString()).apply()
    }

    /** 跨所有 area 找第一个带此 segment 的配置；找不到返回 null。 */
    fun find(context: Context, segment: String): TrenchConfig? {
        val root = tree(context)
        val keys = root.keys()
        while (keys.hasNext()) {
            val areaObj = root.optJSONObject(keys.next()) ?: continue
            val s = areaObj.optJSONObject(segment) ?: continue
            val offs = s.optJSONArray("offsets")?.let { a ->
                (0 until a.length()).map { a.optDouble(it) }
            } ?: emptyList()
            // Unlike load, a missing count or spacing gives 0 here, and empty offsets stay empty.
            // Areas are scanned in the tree's key order.
            val count = s.optInt("count", 0)
            val spacing = s.optDouble("spacing", 0.0)
            return TrenchConfig(count, spacing, offs, s.optString("trenchNo", ""))
        }
        return null
    }

    /** 跨 area 找第一个带此 segment 的 (area, cfg)。
     *  找不到返回 null；找到时 area 为该 segment 所在区域 key 的 canonical 形态。 */
    fun locate(context: Context, segment: String): Pair<String, TrenchConfig>? {
        val root = tree(context)
        val keys = root.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val areaObj = root.optJSONObject(k) ?: continue
            if (!areaObj.has(segment)) continue
            val ak = canonicalArea(k)
            // The raw key k is passed on; load strips "asset:" from it, so prefixed keys still
            // resolve.
            val cfg = load(context, k, segment)
            return ak to cfg
        }
        return null
    }

    private fun canonicalArea(area: String): String = area.removePrefix("asset:")

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A stored string that cannot be parsed gives an empty tree, so the next save replaces it.
     */
    private fun tree(context: Context): JSONObject =
        runCatching { JSONObject(prefs(context).getString(KEY_TREE, "{}") ?: "{}") }
            .getOrElse { JSONObject() }
}
