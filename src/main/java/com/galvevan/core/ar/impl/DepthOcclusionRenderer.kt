/*
 * Keeps a GPU copy of the latest depth image and the matrix that maps overlay NDC onto it. Each
 * update uploads the frame's depth samples into an integer texture, then asks ARCore where the
 * screen quad's corners fall in texture space. It then either fits a new matrix or marks the frame
 * invalid. paramsOrNull hands out the same array that update overwrites, so the values it returns
 * change at the next update.
 */
package com.galvevan.core.ar.impl

import android.opengl.GLES30
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.galvevan.core.ar.api.DepthFrame
import kotlin.math.max

/**
 * Maintains a 16-bit depth texture for occlusion from per-frame [DepthFrame]s.
 *
 * The sampling matrix is derived each frame: the NDC quad is pushed through
 * [Frame.transformCoordinates2d] and the resulting correspondences are fitted to an affine
 * mat3 ([DepthMath.fitUvTransform]). If the transformed coordinates are not finite or leave
 * [-0.05, 1.05], depth is invalid this frame and [paramsOrNull] returns null.
 *
 * All methods run on the GL thread. A [DepthFrame] is used only inside [update]; the
 * caller closes it right after.
 */
class DepthOcclusionRenderer {

    /**
     * Set by createOnGlThread, this one texture is reused and its storage is reallocated by every
     * upload.
     */
    private var depthTextureId = 0
    /**
     * This holds the result of the last update's range check, and paramsOrNull returns null while
     * it is false, including before the first update.
     */
    private var valid = false

    private val ndcQuad = floatArrayOf(
        -1f, -1f, // bottom-left
        1f, -1f, // bottom-right
        -1f, 1f, // top-left
        1f, 1f, // top-right
    )
    /**
     * transformCoordinates2d fills this with one (u, v) pair for each ndcQuad corner.
     */
    private val textureCoords = FloatArray(8)
    private val uvTransform = FloatArray(9)

    /** Must be called on the GL thread. */
    fun createOnGlThread() {
        val textures = IntArray(1)
        GLES30.glGenTextures(1, textures, 0)
        depthTextureId = textures[0]
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, depthTextureId)
        // GL_R16UI is an integer format, and GLES 3 cannot filter integer textures linearly, so
        // NEAREST is required for the texture to be complete.
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST,
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST,
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE,
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE,
        )
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
    }

    /**
     * Upload [depthFrame] and derive the sampling matrix for this view. Marks depth invalid
     * for this frame when the transformed coordinates are out of range.
     */
    fun update(frame: Frame, depthFrame: DepthFrame) {
        uploadDepthTexture(depthFrame)

        frame.transformCoordinates2d(
            Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, ndcQuad,
            Coordinates2d.TEXTURE_NORMALIZED, textureCoords,
        )
        // Skip depth this frame rather than sample the mask out of range.
        val sane = textureCoords.all { !it.isNaN() && !it.isInfinite() && it in -0.05f..1.05f }
        // The 0.05 margin allows slight overshoot past the texture edges. A single NaN, infinite
        // or farther value invalidates the whole frame and leaves uvTransform holding its previous
        // values.
        valid = sane
        if (valid) DepthMath.fitUvTransform(ndcQuad, textureCoords, uvTransform)
    }

    fun paramsOrNull(): OcclusionParams? =
        if (!valid) null else OcclusionParams(depthTextureId, uvTransform)

    private fun uploadDepthTexture(depthFrame: DepthFrame) {
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, depthTextureId)
        // Alignment is set to 1 because rows of 2-byte samples need not start on 4-byte
        // boundaries.
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1)
        // This is the row stride counted in whole pixels. For example, width 160, pixel stride 2
        // and row stride 384 give 192, which exceeds the width, so GL skips 32 padding samples per
        // row. A row stride of 320 gives 160, so ROW_LENGTH is 0, meaning the rows are tightly
        // packed.
        val paddingPixels = depthFrame.rowStrideBytes / max(depthFrame.pixelStrideBytes, 1)
        GLES30.glPixelStorei(
            GLES30.GL_UNPACK_ROW_LENGTH,
            if (paddingPixels > depthFrame.width) paddingPixels else 0,
        )
        val data = depthFrame.depth
        // The buffer is rewound so glTexImage2D reads from the first sample.
        data.position(0)
        // The texture storage is reallocated at the frame's size on every call, so a depth size
        // that changes between frames needs no separate handling.
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D, 0, GLES30.GL_R16UI, depthFrame.width, depthFrame.height,
            0, GLES30.GL_RED_INTEGER, GLES30.GL_UNSIGNED_SHORT, data,
        )
        // The unpack state is restored to the GL defaults so that later uploads elsewhere are not
        // read with this frame's row length or alignment.
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ROW_LENGTH, 0)
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 4)
    }
}
