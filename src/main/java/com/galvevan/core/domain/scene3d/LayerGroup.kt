/*
 * Serializable value grouping item ids under a key, with a depthMinM–depthMaxM range.
 */
package com.galvevan.core.domain.scene3d

import kotlinx.serialization.Serializable

@Serializable
data class LayerGroup(
    val key: String,
    val itemIds: List<String>,
    val depthMinM: Double,
    val depthMaxM: Double,
)
