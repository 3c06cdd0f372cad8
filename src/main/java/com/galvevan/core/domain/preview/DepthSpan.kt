/*
 * One profile span by cumulative distance; its length clamps to zero if end precedes start.
 */
package com.galvevan.core.domain.preview

/** 剖面上一段连续管段（按沿线累计里程排序叠放） */
data class DepthSpan(
    val startM: Double,
    val endM: Double,
    val depthM: Double,
    val name: String,
) {
    val lengthM: Double get() = (endM - startM).coerceAtLeast(0.0)
}
