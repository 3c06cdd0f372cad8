package com.galvevan.core.domain.scene3d

import kotlinx.serialization.Serializable

/** 三维尺寸（x/y/z）。 */
@Serializable
data class SceneSpan3(
    val x: Double,
    val y: Double,
    val z: Double,
)
