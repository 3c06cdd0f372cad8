/*
 * Holds one decoded GGA frame for debugging. The summary prints each missing field as a dash, and
 * formats numbers with Locale.US so decimals always use a point.
 */
package com.galvevan.core.rtk.impl

import java.util.Locale

/**
 * 一帧 $GxGGA 的解码结果，便于调试时逐字段查看。
 */
data class GgaSnapshot(
    val utc: String?,
    val latDeg: Double?,
    val lonDeg: Double?,
    val quality: Int,
    val satellitesUsed: Int?,
    val hdop: Float?,
    val altitudeM: Double?,
) {
    /**
     * Maps the GGA quality code to a label; code 3 and any other unlisted value show the raw
     * number instead.
     */
    val qualityText: String
        get() = when (quality) {
            0 -> "无效"
            1 -> "单点"
            2 -> "差分"
            4 -> "固定解(RTK)"
            5 -> "浮动解"
            else -> "未知($quality)"
        }

    /** 一行可读摘要 */
    fun summary(): String =
        "GGA $qualityText · 卫星 ${satellitesUsed ?: "-"} · HDOP ${hdop?.let { "%.1f".format(Locale.US, it) } ?: "-"} · " +
            "${latDeg?.let { "%.7f".format(Locale.US, it) } ?: "-"}, " +
            "${lonDeg?.let { "%.7f".format(Locale.US, it) } ?: "-"} · " +
            "高程 ${altitudeM?.let { "%.2fm".format(Locale.US, it) } ?: "-"}"
}
