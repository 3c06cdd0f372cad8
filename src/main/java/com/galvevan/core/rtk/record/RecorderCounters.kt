package com.galvevan.core.rtk.record

/**
 * 记录器运行计数。
 */
data class RecorderCounters(
    val lines: Long = 0,
    val bytes: Long = 0,
    val filesRolled: Long = 0,
    val dropped: Long = 0,
)
