/*
 * Holds the arithmetic behind depth occlusion, with no GL or ARCore calls, so each step can be
 * checked on its own. Screen points become NDC, and NDC becomes depth-image texture coordinates
 * through an affine matrix fitted from three quad corners. Raw depth and confidence bytes are read
 * with bounds checks and turned into camera-space points and reliability tests. Any out-of-range
 * read returns 0, which both isMeasurableDepth and, after confidenceToUnit, isReliable reject.
 */
package com.galvevan.core.ar.impl

import com.galvevan.core.common.math.Vec2
import com.galvevan.core.common.math.Vec3
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pure (android.*-free) math for depth occlusion: screen → NDC, the NDC → depth-image
 * texture-space transform the occlusion shader needs, and depth-image sampling +
 * unprojection.
 */
internal object DepthMath {

    /** Measurable depth range in millimetres. */
    const val MIN_DEPTH_MM = 150
    /**
     * These bounds are inclusive in isMeasurableDepth, so the 0 returned by an out-of-range read
     * falls below the minimum.
     */
    const val MAX_DEPTH_MM = 8_000

    /** Minimum confidence (0..1) for a depth sample to count as reliable. */
    const val MIN_RELIABLE_CONFIDENCE = 0.30f

    /** Screen pixel → NDC ([-1, 1]); origin top-left, Y flipped to the GL convention. */
    fun screenToNdc(x: Float, y: Float, viewportWidth: Int, viewportHeight: Int): Vec2 {
        // An empty viewport throws IllegalArgumentException, so no division by zero can happen.
        // For example, in a 1080×1920 viewport the point (540, 0) maps to (0, 1), the top centre.
        require(viewportWidth > 0 && viewportHeight > 0)
        return Vec2(
            x / viewportWidth * 2f - 1f,
            1f - y / viewportHeight * 2f,
        )
    }

    /**
     * Fit the affine mapping `texCoord = u·ndcX + v·ndcY + t` from the first three corners
     * of the NDC quad (-1,-1), (+1,-1), (-1,+1) and their texture coordinates.
     * Emits the mat3 in *column-major* layout:
     * column0 = (u_x, u_y, 0), column1 = (v_x, v_y, 0), column2 = (t_x, t_y, 1).
     */
    fun fitUvTransform(ndcQuad: FloatArray, texCoords: FloatArray, out: FloatArray) {
        require(ndcQuad.size >= 8 && texCoords.size >= 8 && out.size >= 9)
        val t0x = texCoords[0]; val t0y = texCoords[1] // NDC (-1,-1)
        val t1x = texCoords[2]; val t1y = texCoords[3] // NDC (+1,-1)
        val t2x = texCoords[4]; val t2y = texCoords[5] // NDC (-1,+1)
        // At NDC (-1,-1) the mapping gives t - u - v = t0, so t = t0 + u + v. The fourth corner is
        // never read, which assumes the mapping is affine. For example, corners mapping to (0,1),
        // (1,1) and (0,0) give u = (0.5, 0), v = (0, -0.5) and t = (0.5, 0.5), so NDC (0,0) lands
        // at texture (0.5, 0.5).
        val ux = (t1x - t0x) / 2f; val uy = (t1y - t0y) / 2f
        val vx = (t2x - t0x) / 2f; val vy = (t2y - t0y) / 2f
        out[0] = ux; out[1] = uy; out[2] = 0f   // column 0
        out[3] = vx; out[4] = vy; out[5] = 0f   // column 1
        out[6] = t0x + ux + vx; out[7] = t0y + uy + vy; out[8] = 1f // column 2 (translation)
    }

    /** Evaluate the mapping produced by [fitUvTransform] for one NDC point. */
    fun applyUvTransform(transform: FloatArray, ndc: Vec2): Vec2 = Vec2(
        transform[0] * ndc.x + transform[3] * ndc.y + transform[6],
        transform[1] * ndc.x + transform[4] * ndc.y + transform[7],
    )

    /**
     * Unprojection of one depth-map sample in the depth image's pinhole frame
     * (x right, y down, z forward), expressed in camera space (x right, y up, -z forward).
     */
    fun backProjectToCameraSpace(
        pixelX: Float,
        pixelY: Float,
        depthMm: Float,
        focalX: Float,
        focalY: Float,
        principalX: Float,
        principalY: Float,
    ): Vec3 {
        // Depth is converted from millimetres to metres, so the result is in metres. For example,
        // pixel (100, 50) with principal point (80, 60), both focal lengths 200 and depth 2000 mm
        // gives (0.2, 0.1, -2). The y value is negated because image rows grow downward.
        val zM = depthMm / 1000f
        return Vec3(
            (pixelX - principalX) / focalX * zM,
            -(pixelY - principalY) / focalY * zM,
            -zM,
        )
    }

    /** Unsigned 16-bit depth sample in native byte order; 0 outside the image or buffer. */
    fun readDepthMm(
        buffer: ByteBuffer,
        x: Int,
        y: Int,
        rowStrideBytes: Int,
        pixelStrideBytes: Int,
        width: Int,
        height: Int,
    ): Int {
        if (x !in 0 until width || y !in 0 until height) return 0
        // For example, x = 3 and y = 2 with row stride 320 and pixel stride 2 give byte offset
        // 646, and the sample needs bytes 646 and 647 to lie inside the limit.
        val offset = y * rowStrideBytes + x * pixelStrideBytes
        // A negative offset, including one produced by Int overflow in the multiplication, returns
        // 0 instead of reading.
        if (offset < 0 || offset + 2 > buffer.limit()) return 0
        // duplicate gives an independent position and byte order over the same content, so the
        // caller's buffer is not changed. The duplicate starts big-endian, which is why native
        // order is set explicitly. The mask turns a signed short such as -1 into 65535.
        val view = buffer.duplicate().order(ByteOrder.nativeOrder())
        return view.getShort(offset).toInt() and 0xFFFF
    }

    /** Raw one-byte confidence sample (0..255); 0 outside the image or buffer. */
    fun readConfidence(
        buffer: ByteBuffer,
        x: Int,
        y: Int,
        rowStrideBytes: Int,
        pixelStrideBytes: Int,
        width: Int,
        height: Int,
    ): Int {
        if (x !in 0 until width || y !in 0 until height) return 0
        val offset = y * rowStrideBytes + x * pixelStrideBytes
        // Only one byte is read, so the offset itself is the only position that must be below the
        // limit.
        if (offset < 0 || offset >= buffer.limit()) return 0
        return buffer.duplicate().get(offset).toInt() and 0xFF
    }

    /**
     * For example, raw 77 gives 0.302, which passes isReliable, while raw 76 gives 0.298, which
     * does not.
     */
    fun confidenceToUnit(raw: Int): Float = (raw and 0xFF) / 255f

    fun isMeasurableDepth(depthMm: Int): Boolean = depthMm in MIN_DEPTH_MM..MAX_DEPTH_MM

    fun isReliable(confidence: Float): Boolean = confidence >= MIN_RELIABLE_CONFIDENCE
}
