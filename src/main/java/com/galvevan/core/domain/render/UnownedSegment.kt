package com.galvevan.core.domain.render

import com.galvevan.core.domain.topology.ScenePoint

/** 一段无台账 รหัส 的物理回退渲染段。 */
data class UnownedSegment(
    val id: String,
    val name: String,
    val medium: String,
    val burialDepthMm: Long?,
    val points: List<ScenePoint>,
    val lengthM: Double,
    /** true = 段中点与中心相距 > [UnownedSegments.OUTLIER_DISTANCE_M]。 */
    val outlier: Boolean = false,
)
