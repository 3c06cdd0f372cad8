/*
 * Renders the ARCore camera image behind everything else. createOnGlThread compiles the shader
 * pair and allocates the external texture whose id the session fills. On every frame, draw asks
 * the frame for the texture coordinates matching the four fixed quad corners and draws the quad as
 * a triangle strip. Those coordinates are recomputed each frame, so a change of rotation or aspect
 * is picked up without rebuilding anything.
 */
package com.galvevan.core.ar.impl

import android.opengl.GLES11Ext
import android.opengl.GLES30
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame

/**
 * Draws the live camera feed as the scene background: a full-screen quad sampling the
 * camera's GL_TEXTURE_EXTERNAL_OES texture, with texture coordinates from
 * Frame.transformCoordinates2d so they match the current display rotation.
 *
 * The quad is authored in clip space, so no model-view-projection matrix is needed.
 */
class BackgroundRenderer {

    /**
     * The program and its attribute and uniform locations all stay 0 until createOnGlThread runs.
     */
    private var program = 0
    private var positionHandle = 0
    private var texCoordHandle = 0
    private var textureUniform = 0

    /**
     * This is -1 until createOnGlThread runs, and textureId returns it unchanged, so callers that
     * read textureId earlier get -1.
     */
    private var cameraTextureId = -1

    /**
     * The corner order BL, BR, TL, TR makes GL_TRIANGLE_STRIP draw the triangles (BL, BR, TL) and
     * (BR, TL, TR), which cover the whole clip-space square.
     */
    private val quadCoords = floatArrayOf(
        -1f, -1f, // bottom-left
        +1f, -1f, // bottom-right
        -1f, +1f, // top-left
        +1f, +1f, // top-right
    )
    private val vertexBuffer = createFloatBuffer(quadCoords)
    /**
     * Each frame, transformCoordinates2d writes one (u, v) pair into this buffer for each quad
     * corner, in the same corner order.
     */
    private val texCoordBuffer = createDirectFloatBuffer(8)

    /** The external texture id ARCore must be told to render into (Session.setCameraTextureName). */
    val textureId: Int get() = cameraTextureId

    /** Must be called on the GL thread. */
    fun createOnGlThread() {
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        positionHandle = GLES30.glGetAttribLocation(program, "a_Position")
        texCoordHandle = GLES30.glGetAttribLocation(program, "a_TexCoord")
        textureUniform = GLES30.glGetUniformLocation(program, "u_Texture")

        // External OES textures allow only nearest or linear filtering and clamp-to-edge wrapping,
        // with no mipmaps, so the parameters below stay within what the target accepts.
        val textures = IntArray(1)
        GLES30.glGenTextures(1, textures, 0)
        cameraTextureId = textures[0]
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId)
        GLES30.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR,
        )
        GLES30.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR,
        )
        GLES30.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE,
        )
        GLES30.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE,
        )
        // The texture is unbound afterwards so that later texture calls on this unit do not change
        // the camera texture.
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
    }

    /** Draw the camera image for [frame]. Call once per frame, before any overlay pass. */
    fun draw(frame: Frame) {
        // Both buffers are rewound so the transform starts at the first corner and covers all
        // four.
        vertexBuffer.position(0)
        texCoordBuffer.position(0)
        frame.transformCoordinates2d(
            Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, vertexBuffer,
            Coordinates2d.TEXTURE_NORMALIZED, texCoordBuffer,
        )

        // The pass sets its own state rather than relying on the caller, so the quad neither tests
        // nor writes depth and fully overwrites the colour buffer.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glDepthMask(false)
        GLES30.glDisable(GLES30.GL_BLEND)

        GLES30.glUseProgram(program)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId)
        // The sampler is bound to unit 0, which matches the glActiveTexture call above.
        GLES30.glUniform1i(textureUniform, 0)

        // The buffer is rewound again because glVertexAttribPointer with a client-side buffer
        // reads from the buffer's current position.
        vertexBuffer.position(0)
        GLES30.glEnableVertexAttribArray(positionHandle)
        GLES30.glVertexAttribPointer(positionHandle, 2, GLES30.GL_FLOAT, false, 0, vertexBuffer)

        texCoordBuffer.position(0)
        GLES30.glEnableVertexAttribArray(texCoordHandle)
        GLES30.glVertexAttribPointer(texCoordHandle, 2, GLES30.GL_FLOAT, false, 0, texCoordBuffer)

        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)

        // The arrays are disabled so that later passes with other programs do not inherit
        // attribute arrays that point at this renderer's buffers.
        GLES30.glDisableVertexAttribArray(positionHandle)
        GLES30.glDisableVertexAttribArray(texCoordHandle)
    }

    private companion object {
        /**
         * Positions pass straight through as clip coordinates, and the texture coordinates are
         * forwarded unchanged.
         */
        const val VERTEX_SHADER = """
            attribute vec4 a_Position;
            attribute vec2 a_TexCoord;
            varying vec2 v_TexCoord;
            void main() {
                gl_Position = a_Position;
                v_TexCoord = a_TexCoord;
            }
        """

        /**
         * samplerExternalOES needs the GL_OES_EGL_image_external extension directive for this
         * shader to compile.
         */
        const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 v_TexCoord;
            uniform samplerExternalOES u_Texture;
            void main() {
                gl_FragColor = texture2D(u_Texture, v_TexCoord);
            }
        """
    }
}
