package com.galvevan.feature.pipeline.preview

/**
 * 沟槽开挖面上的文字标签。[upstreamEnd] 为 true 表示贴在上游端，false 表示下游端；
 * 文字示例「上游：井5」「下游：井81」。由 [trenchFaceLabels] 生成。
 */
data class TrenchFaceLabel(
    val text: String,
    val upstreamEnd: Boolean,
)
