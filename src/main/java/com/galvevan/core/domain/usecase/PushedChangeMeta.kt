/*
 * Pairs a pushed change id with the id of its segment.
 */
package com.galvevan.core.domain.usecase

data class PushedChangeMeta(
    val id: String,
    val segmentId: String,
)
