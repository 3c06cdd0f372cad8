package com.galvevan.core.ar.impl

/**
 * Depth-occlusion shader inputs derived from the current frame's DepthFrame.
 */
class OcclusionParams internal constructor(
    val depthTextureId: Int,
    /** Column-major 3×3 mapping overlay NDC → depth-map texture space ([DepthMath.fitUvTransform]). */
    val uvTransform: FloatArray,
)
