/*
 * Each GLSurfaceView callback on the GL thread drives one AR frame. onSurfaceCreated builds the
 * sub-renderers' GL objects, onSurfaceChanged records the viewport and forces display geometry to
 * be sent again, and onDrawFrame updates the ARCore session before drawing. The background
 * renderer's texture id is handed to the session on every frame, so the camera image lands where
 * the background pass samples it. Frames with no session, a zero viewport, failed geometry or a
 * failed update show only the cleared screen.
 */
package com.galvevan.core.ar.impl

import android.content.Context
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import com.google.ar.core.Plane
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * GLES render loop. Order per frame: update the session → draw the camera background
 * ([BackgroundRenderer]) → [ArCoreRuntime.onFrameUpdated] → draw tracked planes
 * ([PlaneRenderer]) → sync overlay content, read the occlusion depth frame (closed right
 * after upload) → draw overlays ([OverlayRenderer]). Every [ArCoreRuntime.beginFrame] is
 * paired with [ArCoreRuntime.endFrame]. Owns no session lifecycle ([ArCoreRuntime] does).
 */
class ArSceneRenderer(
    private val context: Context,
    private val runtime: ArCoreRuntime,
    private val displayRotationProvider: () -> Int,
) : GLSurfaceView.Renderer {

    /**
     * These are built eagerly but hold no GL objects until createOnGlThread runs in
     * onSurfaceCreated.
     */
    private val backgroundRenderer = BackgroundRenderer()
    private val planeRenderer = PlaneRenderer()
    private val overlayRenderer = OverlayRenderer()
    private val depthOcclusionRenderer = DepthOcclusionRenderer()

    /**
     * Both stay zero until onSurfaceChanged, and onDrawFrame draws nothing while either is zero,
     * so setDisplayGeometry never receives an empty size.
     */
    private var viewportWidth = 0
    private var viewportHeight = 0
    /**
     * False forces setDisplayGeometry on the next frame. onSurfaceChanged clears it so a new size
     * is sent even when the rotation is unchanged, and a failed call clears it again.
     */
    private var displayGeometrySet = false
    /**
     * Holds the rotation last passed to setDisplayGeometry, and is -1 before any call.
     */
    private var lastRotation = -1

    /**
     * Called on the GL thread when the EGL context is created, so every sub-renderer's program and
     * texture ids come from here, and textureId is only meaningful after this.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES30.glClearColor(0f, 0f, 0f, 1f)
        backgroundRenderer.createOnGlThread()
        planeRenderer.createOnGlThread()
        overlayRenderer.createOnGlThread()
        depthOcclusionRenderer.createOnGlThread()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES30.glViewport(0, 0, width, height)
        viewportWidth = width
        viewportHeight = height
        runtime.onSurfaceChanged(width, height)
        displayGeometrySet = false
    }

    override fun onDrawFrame(gl: GL10?) {
        // The screen is cleared before the session check, so frames without a session show the
        // opaque black set in onSurfaceCreated.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        val session = runtime.session ?: return // no session: draw nothing
        if (viewportWidth <= 0 || viewportHeight <= 0) return

        val rotation = displayRotationProvider()
        // For example, if the rotation changes from 0 to 1 between frames, the mismatch sends the
        // new rotation with the stored viewport size before session.update.
        if (!displayGeometrySet || rotation != lastRotation) {
            lastRotation = rotation
            // The flag is set before the call so that a failure can reset it. lastRotation stays
            // updated, but the false flag still forces a retry, and getOrElse returns from
            // onDrawFrame without drawing.
            displayGeometrySet = true
            // The display rotation must be set before the frame is updated.
            runCatching { session.setDisplayGeometry(rotation, viewportWidth, viewportHeight) }
                .onFailure { displayGeometrySet = false } // retry next frame
                .getOrElse { return }
        }

        val frame = try {
            // The texture name is sent again every frame so that session.update writes the camera
            // image into the texture the background pass samples.
            session.setCameraTextureName(backgroundRenderer.textureId)
            session.update()
        } catch (e: CameraNotAvailableException) {
            // A lost camera is reported to the runtime, while any other update failure just drops
            // this frame with the screen already cleared.
            runtime.onCameraUnavailable()
            return
        } catch (t: Throwable) {
            return // skip this frame
        }

        // Background pass: no depth testing/writing, alpha blending off.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        // Depth writes are off so the full-screen background leaves the depth buffer at its
        // cleared value for later passes.
        GLES30.glDepthMask(false)
        GLES30.glDisable(GLES30.GL_BLEND)

        // The background is drawn before the tracking check, so the camera feed stays visible
        // while tracking is stopped.
        backgroundRenderer.draw(frame)

        // The camera image for this frame is in the buffer regardless of tracking quality.
        runtime.beginFrame(frame)
        try {
        runtime.onFrameUpdated(frame)

        // Unless the camera is tracking only the background is shown, and endFrame still runs
        // through finally.
        if (frame.camera.trackingState == TrackingState.TRACKING) {
            // Only planes that are actively tracked and not absorbed by another plane are drawn,
            // so a merged plane appears once, through the plane that subsumed it.
            val planes = session.getAllTrackables(Plane::class.java)
                .filter { it.trackingState == TrackingState.TRACKING && it.subsumedBy == null }
            planeRenderer.draw(frame.camera, planes)

            // A fresh snapshot of the overlay items and their version is passed every frame,
            // before the overlays are drawn.
            overlayRenderer.syncContent(
                items = runtime.snapshotOverlayItems(),
                version = runtime.overlayVersion,
            )

            // The acquired DepthFrame is closed as soon as the depth texture is uploaded,
            // before the shader parameters are read and anything else draws.
            val occlusion = runtime.occlusionEnabled.value
            // This is null when occlusion is off, when no depth frame is available, or when update
            // rejected this frame's coordinates, and the overlay pass then receives no depth.
            val depthParams = if (occlusion) {
                runtime.acquireDepthFrame()?.let { depthFrame ->
                    depthFrame.use { depthOcclusionRenderer.update(frame, it) }
                    // This is read after use has closed the depth frame, and the returned params
                    // carry only the texture id and the matrix, not the frame's buffers.
                    depthOcclusionRenderer.paramsOrNull()
                }
            } else {
                null
            }

            overlayRenderer.draw(
                camera = frame.camera,
                lightIntensity = runtime.lightIntensityForShading(),
                occlusion = depthParams,
                viewportWidth = viewportWidth,
                viewportHeight = viewportHeight,
            )
        }
        } finally {
            // Pairs with beginFrame, also when drawing throws.
            runtime.endFrame()
        }
        // This runs only for frames that reached drawing, since the early returns above leave the
        // GL state as the last pass set it.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
    }
}
