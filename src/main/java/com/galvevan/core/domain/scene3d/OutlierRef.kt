/*
 * Serializable pair tying an itemId to its distanceM value, compared structurally.
 */
package com.galvevan.core.domain.scene3d

import kotlinx.serialization.Serializable

@Serializable
data class OutlierRef(val itemId: String, val distanceM: Double)
