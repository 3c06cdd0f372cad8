package com.galvevan.core.domain.topology

import kotlinx.serialization.Serializable

/** A horizontal point (x, z) in scene coordinates, in meters. */
@Serializable
data class ScenePoint(val x: Double, val z: Double)
