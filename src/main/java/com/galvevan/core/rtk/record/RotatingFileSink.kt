/*
 * Writes text lines to a directory of numbered files, starting a new file when the next line would
 * push the current one past a byte limit and deleting the oldest matching files beyond a count
 * limit. The write, flush and close methods each move to the IO dispatcher and take one mutex, so
 * the writer, current file, byte counters and sequence number only change under that lock. The
 * first open scans the directory once so numbering continues after the highest existing sequence,
 * and every open then prunes. After close, write throws IllegalStateException while flush does
 * nothing.
 */
package com.galvevan.core.rtk.record

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 基于 `java.io` 的轮转文件落盘 —— [RawLineSink] 的参考实现。
 *
 * - **轮转**：当前文件累计写入将超过 [maxFileBytes] 时新开下一个文件。
 * - **保留策略**：目录内最多保留 [maxFiles] 个文件，超出删除最旧的。
 * - **命名**：`<fileNamePrefix>-<streamName>-<seq>-<startTime>.<ext>`，其中 `<seq>`
 *   为启动时接续目录内已有最大值、单调递增的 6 位补零序号，`<startTime>` 为建文件时
 *   （[Clock.nowMs]）的毫秒时间戳。
 *
 * 线程/协程安全：每次 I/O 在 [Dispatchers.IO] 的 [Mutex] 下串行执行。
 *
 * @param dir 落盘目录（不存在会自动创建）。
 * @param maxFileBytes 单文件最大字节数（按 UTF-8 编码后的字节计）。
 * @param maxFiles 目录内保留的最大文件数（含当前文件）。
 */
class RotatingFileSink(
    private val dir: File,
    fileNamePrefix: String,
    streamName: String,
    private val extension: String,
    private val maxFileBytes: Long,
    private val maxFiles: Int,
    private val clock: Clock = Clock.system,
) : RawLineSink {

    /** 文件名前缀：`<fileNamePrefix>-<streamName>-`，后接序号、启动时间戳与扩展名。 */
    private val prefix = "$fileNamePrefix-$streamName-"

    /**
     * Matches only names this sink produces, with group 1 as the sequence and group 2 as the
     * timestamp, so other files in the directory are ignored by both scanning and pruning.
     */
    private val pattern = Regex(
        "^${Regex.escape(prefix)}(\\d+)-(\\d+)\\." + Regex.escape(extension) + "$",
    )

    private val mutex = Mutex()

    @Volatile private var closed = false

    @Volatile private var bytes = 0L
    /**
     * Counts rotations only; the first file opened is not counted.
     */
    @Volatile private var rolled = 0L

    override val bytesWritten: Long get() = bytes
    override val filesRolled: Long get() = rolled

    private var writer: BufferedWriter? = null
    private var current: File? = null
    private var currentBytes = 0L
    private var nextSeq: Long = 0
    private var scanned = false

    /** 当前正在写入的文件（未打开输出则为 null）。 */
    fun currentFile(): File? = current

    override suspend fun write(line: String) {
        withContext(Dispatchers.IO) {
            // Measures the UTF-8 size before taking the lock, e.g. "é" plus the newline counts as
            // 3 bytes.
            val bytesNow = (line + "\n").toByteArray(Charsets.UTF_8)
            mutex.withLock {
                check(!closed) { "sink 已关闭" }
                ensureCapacity(bytesNow.size.toLong())
                val w = writer ?: throw IOException("无法打开落盘文件")
                w.write(line)
                w.write("\n")
                // Flushing every line puts it on disk before the counters advance; if any write
                // call throws, the counters stay unchanged.
                w.flush()
                bytes += bytesNow.size
                currentBytes += bytesNow.size
            }
        }
    }

    override suspend fun flush() {
        withContext(Dispatchers.IO) {
            mutex.withLock { writer?.flush() }
        }
    }

    override suspend fun close() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                if (closed) return@withLock
                closed = true
                closeCurrent()
            }
        }
    }

    /** 写入前确保单文件不超 [maxFileBytes]：必要时关闭当前文件并新开下一个。 */
    private fun ensureCapacity(coming: Long) {
        if (writer == null) {
            openNext()
            return
        }
        // 空文件不轮转：单条记录本身超上限时也要能写进去
        if (currentBytes > 0L && currentBytes + coming > maxFileBytes) {
            // Example with maxFileBytes 100: currentBytes 90 and coming 20 rolls over, while
            // currentBytes 0 and coming 150 writes into the current file anyway.
            closeCurrent()
            rolled++
            openNext()
        }
    }

    /** 打开下一个顺序编号的新文件，并按 [maxFiles] 清理旧文件。 */
    private fun openNext() {
        if (!scanned) {
            nextSeq = scanNextSeq()
            scanned = true
        }
        // 同一次运行内 nextSeq 只增不减；启动时已跳过磁盘最大值，因此永不覆写旧文件
        val f = File(dir, fileName(nextSeq))
        // Creates the directory here because scanNextSeq only reads it.
        dir.mkdirs()
        writer = BufferedWriter(
            OutputStreamWriter(FileOutputStream(f, /*append*/ false), Charsets.UTF_8),
        )
        current = f
        currentBytes = 0
        nextSeq++
        prune()
    }

    private fun closeCurrent() {
        // With no open writer this returns at once, so close works before any write; finally
        // clears writer even when flush throws.
        val w = writer ?: return
        try {
            w.flush()
        } finally {
            w.close()
            writer = null
        }
    }

    /** 删除多余文件，目录内仅保留最新的 [maxFiles] 个。永不删除当前文件。 */
    private fun prune() {
        val cur = current?.absolutePath
        val files = dir.listFiles().orEmpty()
            .filter { pattern.matches(it.name) }
            .sortedBy { it.name } // 序号补零且为字典序，故等同时间序
        // Example: 7 matching files with maxFiles 5 gives excess 2, so the two lowest names are
        // deleted, skipping the current file; a failed delete leaves excess unchanged and the next
        // file is tried.
        var excess = files.size - maxFiles
        for (f in files) {
            if (excess <= 0) break
            if (f.absolutePath == cur) continue
            if (f.delete()) excess--
        }
    }

    /** 扫描目录取已有最大序号 + 1；目录不存在或无匹配文件时返回 0。只读，不创建目录。 */
    private fun scanNextSeq(): Long =
        dir.listFiles().orEmpty()
            .mapNotNull { pattern.matchEntire(it.name)?.groupValues?.get(1)?.toLongOrNull() }
            .maxOrNull()
            ?.plus(1)
            ?: 0L

    private fun fileName(seq: Long): String = "$prefix${pad6(seq)}-${clock.nowMs()}.$extension"

    /**
     * Left-pads to at least six digits, e.g. 42 becomes "000042" while 1234567 stays as is.
     */
    private fun pad6(v: Long): String {
        val s = v.toString()
        return if (s.length >= 6) s else "0".repeat(6 - s.length) + s
    }
}
