/*
 * A depth image with its size, timestamp and row and pixel strides for reading the buffer. close
 * runs the supplied action, so each acquired frame should be closed.
 */
package com.galvevan.core.ar.api

import java.nio.ByteBuffer

class DepthFrame(
    val width: Int,
    val height: Int,
    val timestampNs: Long,
    val format: DepthFormat,
    val rowStrideBytes: Int,
    val pixelStrideBytes: Int,
    val depth: ByteBuffer,
    val rawPayload: Any?,
    private val closeAction: () -> Unit,
) : AutoCloseable {
    override fun close() {
        closeAction()
    }
}
