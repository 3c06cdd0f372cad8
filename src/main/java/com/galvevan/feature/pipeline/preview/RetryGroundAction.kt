/*
 * Adapts PreviewGlRenderer.retryGround into a no-argument function value, calling the renderer
 * directly.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.gl.PreviewGlRenderer

private class RetryGroundAction(private val renderer: PreviewGlRenderer) : () -> Unit {
    override fun invoke() = renderer.retryGround()
}
