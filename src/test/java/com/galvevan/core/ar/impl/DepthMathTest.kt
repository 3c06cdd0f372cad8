/*
 * Tests DepthMath's steps from a screen point to a depth sample. These are screen to normalized
 * device coordinates, a fitted 3×3 transform into depth texture UVs, back-projection into camera
 * space, and bounds-checked reads of 16-bit depth and 8-bit confidence with their thresholds.
 */
package com.galvevan.core.ar.impl

import com.galvevan.core.common.math.Vec2
import com.galvevan.core.common.math.Vec3
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DepthMathTest {
    private fun assertVec(expected: Vec2, actual: Vec2) {
        assertEquals(expected.x, actual.x, 1e-6f)
        assertEquals(expected.y, actual.y, 1e-6f)
    }

    @Test
    fun screenPointsMapThroughTheFittedTransformIntoDepthTextureSpace() {
        // x 540 of 1080 is the centre, giving 0. y 0 is the top edge, giving +1, so screen y is
        // flipped. The bottom-left pixel gives (−1, −1).
        assertVec(Vec2(0f, 1f), DepthMath.screenToNdc(540f, 0f, 1080, 1920))
        assertVec(Vec2(-1f, -1f), DepthMath.screenToNdc(0f, 1920f, 1080, 1920))

        // A portrait screen over a landscape depth image: texture space is rotated 90°.
        val ndcQuad = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        val tex = floatArrayOf(1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f)
        val m = FloatArray(9)
        DepthMath.fitUvTransform(ndcQuad, tex, m)
        // The fourth corner, never used in the fit, lands where the quad says it should.
        assertVec(Vec2(0f, 0f), DepthMath.applyUvTransform(m, Vec2(1f, 1f)))
        assertVec(Vec2(0.5f, 0.5f), DepthMath.applyUvTransform(m, Vec2(0f, 0f)))
        // The bottom-right entry is exactly 1, so the fitted transform has no projective part.
        assertEquals(1f, m[8], 0f)

        val p = DepthMath.backProjectToCameraSpace(100f, 50f, 2000f, 200f, 200f, 80f, 60f)
        // The expected point matches (100−80)·2/200 = 0.2 and (60−50)·2/200 = 0.1 with y flipped,
        // and the 2000 mm depth becomes −2 m along the view axis.
        assertEquals(Vec3(0.2f, 0.1f, -2f), p)
    }

    @Test
    fun depthAndConfidenceSamplesAreBoundsCheckedAndThresholded() {
        val width = 4
        val height = 2
        val depth = ByteBuffer.allocate(width * height * 2).order(ByteOrder.nativeOrder())
        // Pixel (3, 1) sits at byte (1·4+3)·2 = 14. 65000 does not fit a signed short, so reading
        // it back as 65000 shows the value is read unsigned.
        depth.putShort((1 * width + 3) * 2, 65_000.toShort())
        depth.putShort(0, 2_000.toShort())
        assertEquals(65_000, DepthMath.readDepthMm(depth, 3, 1, width * 2, 2, width, height))
        assertEquals(2_000, DepthMath.readDepthMm(depth, 0, 0, width * 2, 2, width, height))
        // x 4 equals the width, which is outside the image, so the read returns 0.
        assertEquals(0, DepthMath.readDepthMm(depth, 4, 0, width * 2, 2, width, height))
        // A row stride larger than the buffer is caught instead of read past the end.
        assertEquals(0, DepthMath.readDepthMm(depth, 0, 1, 64, 2, width, height))

        assertTrue(DepthMath.isMeasurableDepth(2_000))
        // Both zero and the near-maximum 65000 count as no measurement.
        assertFalse(DepthMath.isMeasurableDepth(65_000))
        assertFalse(DepthMath.isMeasurableDepth(0))

        val conf = ByteBuffer.wrap(byteArrayOf(77, 76, -1, 0))
        // Confidence 77 passes the reliability threshold and 76 does not.
        assertTrue(DepthMath.isReliable(DepthMath.confidenceToUnit(DepthMath.readConfidence(conf, 0, 0, 4, 1, 4, 1))))
        assertFalse(DepthMath.isReliable(DepthMath.confidenceToUnit(DepthMath.readConfidence(conf, 1, 0, 4, 1, 4, 1))))
        // Byte −1 reads back as 255, so confidence bytes are unsigned. Row y 1 lies outside the
        // one-row image and reads 0.
        assertEquals(255, DepthMath.readConfidence(conf, 2, 0, 4, 1, 4, 1))
        assertEquals(0, DepthMath.readConfidence(conf, 0, 1, 4, 1, 4, 1))
    }
}
