package com.galvevan.core.rtk.record

/**
 * Text sink that the recorders write their lines through.
 */
interface RawLineSink {
    /** Appends [line]. */
    suspend fun write(line: String)

    /** Flushes any buffered data. */
    suspend fun flush()

    /** Closes the sink. */
    suspend fun close()

    /** Bytes written so far; 0 unless overridden. */
    val bytesWritten: Long get() = 0

    /** Number of files rolled so far; 0 unless overridden. */
    val filesRolled: Long get() = 0
}
