package com.galvevan.feature.inspection

/**
 * 解析结果：[degraded]=true 表示 JSON 解析失败或不是数组。
 */
public data class TagsParse(
    val tags: List<String>,
    val degraded: Boolean,
)
