/*
 * Merges every AR capability interface into one type, so a single implementation serves the
 * session, tracking, depth, lighting, hit tests, markers and overlays, and also builds the GL
 * renderer. Rotation is passed as a function, so the renderer can read the current value each time
 * instead of a value fixed at creation.
 */
package com.galvevan.core.ar.api

import android.opengl.GLSurfaceView

interface ArRuntime :
    ArSessionController,
    TrackingStateProvider,
    CameraPoseProvider,
    AnchorStore,
    AugmentedImageSource,
    MarkerRegistry,
    DepthProvider,
    LightingProvider,
    HitTester,
    ArOverlayController,
    ArInteractionController,
    ArCoreEnvironment {
    fun createGlRenderer(displayRotationProvider: () -> Int): GLSurfaceView.Renderer
}
