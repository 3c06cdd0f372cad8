/*
 * Records a raw text line stream into a sink, counting written and failed lines, with every sink
 * call behind one suspending lock. After close, onLine and flush return without touching the sink,
 * while snapshot still reads the counters.
 */
package com.galvevan.core.rtk.record

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Writes the raw line stream to a [RawLineSink] and reports counters.
 *
 * Write failures do not propagate out of [onLine]; each failed line increments [dropped]
 * instead. Cancellation is always rethrown. Sink access is serialized with a [Mutex]; the
 * counters are `@Volatile` so [snapshot] can read them without taking the lock.
 */
class RtkRawRecorder(
    private val sink: RawLineSink,
) {
    private val mutex = Mutex()

    @Volatile
    private var lines: Long = 0

    @Volatile
    private var dropped: Long = 0

    /**
     * Not volatile, because it is only read and written while holding mutex, which provides
     * visibility.
     */
    private var closed: Boolean = false

    /** Writes one line to the sink. A failed write is counted in [dropped] rather than thrown. */
    suspend fun onLine(line: String) {
        mutex.withLock {
            if (closed) return
            try {
                sink.write(line)
                // Counted only after write returns, so a throwing write adds to dropped and never
                // to lines.
                lines++
            } catch (cancel: CancellationException) {
                // Rethrown before the Throwable catch so coroutine cancellation still unwinds
                // instead of being counted as a dropped line.
                throw cancel
            } catch (t: Throwable) {
                dropped++
            }
        }
    }

    /** Latest counters. Reads without taking the lock. */
    fun snapshot(): RecorderCounters =
        RecorderCounters(
            lines,
            sink.bytesWritten,
            sink.filesRolled,
            dropped,
        )

    /** Forces buffered lines out to the sink. Does nothing once closed. */
    suspend fun flush() {
        mutex.withLock {
            if (closed) return
            ignoreFailure { sink.flush() } // Best-effort: a flush failure isn't worth crashing over.
        }
    }

    /** Closes the underlying sink. Idempotent. */
    suspend fun close() {
        mutex.withLock {
            if (closed) return
            // Set before closing the sink, so even if close fails, later calls see closed and skip
            // the sink.
            closed = true
            ignoreFailure { sink.close() } // Best-effort: a close failure is not propagated.
        }
    }

    private inline fun ignoreFailure(block: () -> Unit) {
        try {
            block()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (t: Throwable) {
            // Any non-cancellation failure is deliberately ignored.
        }
    }
}
