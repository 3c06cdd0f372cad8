package com.galvevan.core.domain.scene3d

import kotlinx.serialization.Serializable

/** Zemin ızgarasının kapladığı alan ve çizgi aralığı (metre). */
@Serializable
data class SceneGround(val extentM: Double, val spacingM: Double)
