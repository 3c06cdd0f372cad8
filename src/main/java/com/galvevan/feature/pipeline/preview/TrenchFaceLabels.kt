/*
 * Builds the two face labels, upstream first, from the start and end node names.
 */
package com.galvevan.feature.pipeline.preview

/**
 * 生成两个开挖面标签文字：上游对应起点节点、下游对应终点节点。
 * 端点名为空或空白时回退「未命名」。
 */
fun trenchFaceLabels(startNodeName: String?, endNodeName: String?): List<TrenchFaceLabel> = listOf(
    TrenchFaceLabel("上游：${trenchNodeLabel(startNodeName)}", upstreamEnd = true),
    TrenchFaceLabel("下游：${trenchNodeLabel(endNodeName)}", upstreamEnd = false),
)

/**
 * Names made only of whitespace also fall back. Other names are kept untrimmed.
 */
private fun trenchNodeLabel(name: String?): String =
    if (name.isNullOrBlank()) "未命名" else name
