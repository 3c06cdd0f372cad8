package com.galvevan.core.rtk.api

/** 当前定位快照。 */
data class RtkFix(
    val latDeg: Double,
    val lonDeg: Double,
    val altM: Double,
    val headingDeg: Double?,
    val pitchDeg: Double?,
    val baselineM: Float?,
    val quality: SolutionQuality,
    val hdop: Float?,
    val satellitesUsed: Int?,
    val timestampMs: Long,
)
