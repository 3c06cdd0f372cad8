package com.galvevan.core.domain.preview

/** 实时 AR 分层渲染配置 — 地平网格/深度投影/深度气泡 可分别开关；总开关默认关闭。 */
data class ArLayeringConfig(
    val enabled: Boolean = false,
    val groundGridVisible: Boolean = true,
    val projectionVisible: Boolean = true,
    val bubbleVisible: Boolean = true,
    val gridSpacingM: Double = 5.0,
    val maxBubbles: Int = 3,
    val bubbleMinSeparationPx: Double = 72.0,
)
