/*
 * Normalizes tag input into a TagsParse. resolveTags sends a lone element starting with '[' to
 * parseTagsJson and trims any other list, dropping blanks. parseTagsJson never throws: parse
 * errors and non-array roots both give an empty, degraded result.
 */
package com.galvevan.feature.inspection

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

private val TAGS_JSON =
    Json {
        ignoreUnknownKeys = true
    }

/**
 * 解析 [raw]（JSON 文本）为 tags 列表。
 * - null / blank → 空列表、未降级。
 * - 非数组或解析失败 → degraded=true、tags=emptyList()，绝不向上抛。
 */
public fun parseTagsJson(raw: String?): TagsParse {
    val text = raw?.trim().orEmpty()
    if (text.isEmpty()) return TagsParse(emptyList(), degraded = false)
    return runCatching {
        val element = TAGS_JSON.parseToJsonElement(text)
        if (element is JsonArray) {
            val list =
                element.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }.map { it.trim() }.filter { it.isNotEmpty() }
            TagsParse(list, degraded = false)
        } else {
            // 非数组（如 object/number）→ 降级
            TagsParse(emptyList(), degraded = true)
        }
    }.getOrElse {
        TagsParse(emptyList(), degraded = true)
    }
}

/**
 * 单个元素且以 '[' 开头时按 JSON 数组解析；否则逐项 trim 并去掉空值。
 */
public fun resolveTags(tags: List<String>): TagsParse {
    val single = tags.singleOrNull()?.trim()
    // A lone element such as "x" that does not start with '[' stays a plain tag.
    if (single != null && single.startsWith("[")) return parseTagsJson(single)
    return TagsParse(tags.map { it.trim() }.filter { it.isNotEmpty() }, degraded = false)
}
