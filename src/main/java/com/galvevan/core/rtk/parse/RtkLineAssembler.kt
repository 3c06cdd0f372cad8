/*
 * Splits a stream of serial byte chunks into timestamped text lines. A partial line stays in a
 * byte buffer between feed calls, so lines may span chunks. Oversize lines and blank lines are
 * counted and dropped instead of returned.
 */
package com.galvevan.core.rtk.parse

import com.galvevan.core.rtk.api.RtkLine
import java.io.ByteArrayOutputStream

/**
 * 串口字节 -> 文本行的组帧器（纯 JVM，无平台依赖）。
 *
 * - 以 '\n' 为行边界；处理 CRLF（去尾 '\r'）、逐字节/跨块输入和空行忽略。
 * - 有行长上限（默认 4096）：超过上限的行直接丢弃并计数。
 */
class RtkLineAssembler(
    private val maxLineLength: Int = DEFAULT_MAX_LINE_LENGTH,
) {
    private val buffer = ByteArrayOutputStream()
    /**
     * Set once the current line reaches the limit; all later bytes are skipped until the next LF.
     */
    private var oversize = false

    var droppedOversizeLines: Int = 0
        private set
    var ignoredBlankLines: Int = 0
        private set

    fun feed(
        chunk: ByteArray,
        atMs: Long,
    ): List<RtkLine> {
        val out = ArrayList<RtkLine>()
        for (b in chunk) {
            if (b == LF) {
                finishLine(out, atMs)
                continue
            }
            if (oversize) continue
            // With the default 4096, the 4097th byte of a line sets this, so each long line is
            // counted only once.
            if (buffer.size() >= maxLineLength) {
                oversize = true
                droppedOversizeLines += 1
                buffer.reset()
                continue
            }
            buffer.write(b.toInt())
        }
        return out
    }

    private fun finishLine(
        out: MutableList<RtkLine>,
        atMs: Long,
    ) {
        if (oversize) {
            // 超限行在行边界处结束：重置状态，丢弃该行。
            oversize = false
            buffer.reset()
            return
        }
        // Decoding happens only at the line end, so multibyte UTF-8 characters split across chunks
        // stay intact.
        val text = buffer.toByteArray().toString(Charsets.UTF_8).trimEnd('\r')
        buffer.reset()
        if (text.isBlank()) {
            ignoredBlankLines += 1
            return
        }
        out += RtkLine(text, atMs)
    }

    companion object {
        const val DEFAULT_MAX_LINE_LENGTH = 4096
        private const val LF: Byte = '\n'.code.toByte()
    }
}
