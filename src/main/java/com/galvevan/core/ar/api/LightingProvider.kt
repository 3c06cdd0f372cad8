/*
 * Lighting estimates exposed as state flows. Every value is nullable, so observers must handle
 * missing estimates.
 */
package com.galvevan.core.ar.api

import com.galvevan.core.common.math.Vec3
import kotlinx.coroutines.flow.StateFlow

interface LightingProvider {
    val environmentalHdr: StateFlow<EnvHdrLighting?>
    val mainLightDirection: StateFlow<Vec3?>
    val mainLightIntensity: StateFlow<Float?>
    val pixelIntensity: StateFlow<Float?>
}
