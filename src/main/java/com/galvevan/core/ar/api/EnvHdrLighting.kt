/*
 * Lighting estimate in which each part may be null when it is absent.
 */
package com.galvevan.core.ar.api

import com.galvevan.core.common.math.Vec3

data class EnvHdrLighting(
    val ambientSh: List<Float>? = null,
    val mainLightDirection: Vec3? = null,
)
