package com.galvevan.core.rtk.api

/**
 * 接收机可观测信号。「未采集」一律 null。
 */
data class RtkSignal(
    val quality: SolutionQuality,
    val satellitesUsed: Int? = null,
    val hdop: Float? = null,
    val baselineM: Float? = null,
    val maxCn0: Float? = null,
)
