/*
 * Snap option holding distance, rank and id with its result.
 */
package com.galvevan.core.domain.navigation

internal data class SnapCandidate(
    val distance: Double,
    val rank: Int,
    val id: String,
    val result: SnapResult,
)
