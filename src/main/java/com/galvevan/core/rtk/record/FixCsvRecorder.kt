/*
 * Turns each fix into one comma-separated row and writes it through a line sink, with the header
 * line written before the first row. Start, onFix, flush and close all run under one mutex, so the
 * header flag, the closed flag and the counters change in a fixed order. Once closed, every later
 * call does nothing. Failures other than cancellation are counted as dropped lines rather than
 * thrown.
 */
package com.galvevan.core.rtk.record

import com.galvevan.core.rtk.api.RtkFix
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * CSV recorder for parsed [RtkFix]es. The header line is written once,
 * before any data row.
 */
class FixCsvRecorder(
    private val sink: RawLineSink,
    private val sourceType: String = DEFAULT_SOURCE_TYPE,
) {
    private val mutex = Mutex()

    /**
     * Changed only under the mutex; volatile so that snapshot can read them without taking the
     * lock.
     */
    @Volatile private var lines: Long = 0
    @Volatile private var dropped: Long = 0

    /**
     * Set only after the header write succeeds, so a failed header write is tried again on the
     * next call.
     */
    private var headerWritten = false
    private var closed = false

    /** Writes the header if it is not written yet; a failure counts as a dropped line. */
    suspend fun start() {
        mutex.withLock {
            if (closed) return
            try {
                ensureHeaderOrThrow()
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so that it ends the coroutine instead of counting as a
                // dropped line.
                throw ce
            } catch (_: Throwable) {
                dropped++
            }
        }
    }

    suspend fun onFix(fix: RtkFix) {
        mutex.withLock {
            if (closed) return
            try {
                // If the header write fails, the row is not written and the fix counts as one
                // dropped line.
                ensureHeaderOrThrow()
                sink.write(format(fix))
                lines += 1
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Throwable) {
                dropped += 1
            }
        }
    }

    /**
     * Reads without the lock, so the four values may come from slightly different moments.
     */
    fun snapshot(): RecorderCounters = RecorderCounters(
        lines,
        sink.bytesWritten,
        sink.filesRolled,
        dropped,
    )

    suspend fun flush() {
        mutex.withLock {
            if (!closed) ignoreFailure { sink.flush() }
        }
    }

    suspend fun close() {
        mutex.withLock {
            if (closed) return
            // Marked closed before closing the sink, so a failing close still blocks any further
            // writes.
            closed = true
            ignoreFailure { sink.close() }
        }
    }

    private suspend fun ensureHeaderOrThrow() {
        if (headerWritten) return
        sink.write(HEADER)
        headerWritten = true
    }

    private fun format(fix: RtkFix): String = buildString {
        append(fix.timestampMs); append(',')
        append(fix.latDeg); append(',')
        append(fix.lonDeg); append(',')
        append(fix.altM); append(',')
        append(fix.quality.name); append(',')
        // A null optional value leaves its field empty; a fix without hdop has two commas in a row
        // there.
        append(fix.satellitesUsed ?: ""); append(',')
        append(fix.hdop ?: ""); append(',')
        append(fix.headingDeg ?: ""); append(',')
        append(fix.pitchDeg ?: ""); append(',')
        append(sourceType)
    }

    /** Runs [block], swallowing any failure except cancellation. */
    private inline fun ignoreFailure(block: () -> Unit) {
        try {
            block()
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
        }
    }

    companion object {
        const val HEADER: String =
            "timestampMs,latDeg,lonDeg,altM,quality,satCount,hdop,headingDeg,pitchDeg,sourceType"

        const val DEFAULT_SOURCE_TYPE: String = "RTK"
    }
}
