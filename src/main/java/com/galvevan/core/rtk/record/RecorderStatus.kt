package com.galvevan.core.rtk.record

/**
 * 记录器汇总状态快照。raw=原始通路计数；csv=CSV 通路计数。
 */
data class RecorderStatus(
    val raw: RecorderCounters = RecorderCounters(),
    val csv: RecorderCounters = RecorderCounters(),
)
