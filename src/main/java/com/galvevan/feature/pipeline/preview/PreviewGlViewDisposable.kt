/*
 * Ends a GLSurfaceView effect by first removing the lifecycle observer, then pausing the current
 * view.
 */
package com.galvevan.feature.pipeline.preview

import android.opengl.GLSurfaceView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class PreviewGlViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val glView: MutableState<GLSurfaceView?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The holder is read at disposal time, so a null view is skipped and whichever view is
        // held then is the one paused.
        glView.value?.onPause()
    }
}
