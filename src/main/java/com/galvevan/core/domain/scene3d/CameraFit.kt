package com.galvevan.core.domain.scene3d

import kotlinx.serialization.Serializable

/** Camera framing: a centre point and a radius in metres. */
@Serializable
data class CameraFit(val center: SceneSpan3, val radiusM: Double)
