package com.galvevan.core.domain.preview

/** The along-line chainage that lies closest to the cursor (in screen space), and how far off it is. */
internal data class ScreenChainage(
    val chainagePx: Double,
    val distancePx: Double,
    val totalPx: Double,
)
