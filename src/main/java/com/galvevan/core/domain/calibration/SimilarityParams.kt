package com.galvevan.core.domain.calibration

/**
 * 相似变换参数：平移 (tE, tN, tU)、旋转角 thetaRad（弧度）与尺度 scale。
 */
private data class SimilarityParams(
    val tE: Double,
    val tN: Double,
    val tU: Double,
    val thetaRad: Double,
    val scale: Double
)
