/*
 * Records a pushed segment's name, id, revision and base revision values.
 */
package com.galvevan.core.domain.usecase

data class PushedSegmentMeta(
    val name: String,
    val segmentId: String,
    val revision: Int,
    val baseRevision: Int,
)
