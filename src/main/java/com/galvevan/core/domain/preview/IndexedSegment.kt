package com.galvevan.core.domain.preview

/**
 * Pairs a segment with its list position so same-named segments stay distinct.
 */
internal data class IndexedSegment(
    val index: Int,
    val segment: EndpointSegment,
)
