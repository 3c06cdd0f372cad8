package com.galvevan.core.domain.trajectory

/**
 * 轨迹摘要（点数、时长、长度、最大段距、bbox）。纯函数，无 Android 依赖。
 */
data class TrajectorySummary(
    val pointCount: Int,
    val durationMs: Long,
    val lengthM: Double,
    val maxGapM: Double,
    val bbox: TrajectoryBbox?,
)
