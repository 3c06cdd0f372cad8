package com.galvevan.core.domain.modeling

/**
 * One junction-degree finding for a vertex: counts of host vertices into and out of it
 * and of branches terminating at it.
 */
data class JunctionDegree(
    /** Index of the junction vertex. */
    val vertexIndex: Int,
    /** Chainage of the junction vertex (m). */
    val chainageM: Double,
    val hostIn: Int,
    val hostOut: Int,
    val branchCount: Int,
) {
    /** Total degree: hostIn + hostOut + branchCount. */
    val degree: Int get() = hostIn + hostOut + branchCount
}
