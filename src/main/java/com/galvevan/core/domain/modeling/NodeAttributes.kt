/*
 * Pairs a node name with an elevationMm value that may be null.
 */
package com.galvevan.core.domain.modeling

data class NodeAttributes(
    val name: String,
    val elevationMm: Int?,
)
