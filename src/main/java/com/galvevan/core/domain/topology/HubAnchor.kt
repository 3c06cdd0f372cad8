/*
 * Serializable record of a named, identified hub anchor at x and z coordinates.
 */
package com.galvevan.core.domain.topology

import kotlinx.serialization.Serializable

@Serializable
data class HubAnchor(
    val id: String,
    val name: String,
    val x: Double,
    val z: Double
)
