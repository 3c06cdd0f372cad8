/*
 * Ends a renderer effect by first detaching the auto-frame and surface-size callbacks, then
 * disposing the renderer itself.
 */
package com.galvevan.feature.pipeline.preview

import androidx.compose.runtime.DisposableEffectResult
import com.galvevan.core.gl.PreviewGlRenderer

internal class PreviewRendererDisposable(
    private val renderer: PreviewGlRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        renderer.onAutoFrameCamera = null
        renderer.onSurfaceSize = null
        renderer.dispose()
    }
}
