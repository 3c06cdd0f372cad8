/*
 * Records a live RTK stream to rotating files, sending raw transport lines to one sink and
 * non-null fix samples to a CSV sink, each through its own collector coroutine on a private IO
 * scope. The companion's wrap validates the config, builds the session and starts the collectors.
 * Every received line or fix rebuilds the counters from both recorders and pushes them to a state
 * flow. Calling close ends the session: collectors are cancelled and joined before the recorders
 * close, and the scope is cancelled last.
 */
package com.galvevan.core.rtk.record

import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.RtkSource
import com.galvevan.core.rtk.api.RtkTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A recording session over a live [RtkSource]. [wrap] subscribes to a transport's raw lines
 * and writes them via [RtkRawRecorder], and collects [RtkSource.fix] into a [FixCsvRecorder].
 *
 * Disabling a stream ([RecorderConfig.rawEnabled]/[RecorderConfig.csvEnabled]) leaves the
 * corresponding recorder null — no sink is opened for it.
 *
 * [status] and [statusFlow] derive from the recorders' own counters.
 *
 * Construct only through [wrap].
 */
class RtkRecording private constructor(
    private val config: RecorderConfig,
    private val clock: Clock,
    private val scope: CoroutineScope,
) {
    private var rawRecorder: RtkRawRecorder? = null
    private var csvRecorder: FixCsvRecorder? = null
    /**
     * Holds one collector job per enabled stream, filled only by start.
     */
    private val jobs = mutableListOf<Job>()
    /**
     * Read and written only under closeMutex, so exactly one close call proceeds past the check.
     */
    private var closed = false
    private val closeMutex = Mutex()

    /**
     * Holds default counters until start's first publish replaces them.
     */
    private val _status = MutableStateFlow(RecorderStatus())

    /**
     * Current recording counters of each recorder; zero counters for a disabled stream.
     * Pull-style for callers that don't need to observe changes.
     */
    fun status(): RecorderStatus =
        RecorderStatus(
            raw = rawRecorder?.snapshot() ?: RecorderCounters(),
            csv = csvRecorder?.snapshot() ?: RecorderCounters(),
        )

    /** Push counterpart to [status], for callers that need to observe changes as they happen. */
    fun statusFlow(): StateFlow<RecorderStatus> = _status

    /** Flushes every enabled recorder, then publishes the updated status. */
    suspend fun flush() {
        rawRecorder?.flush()
        csvRecorder?.flush()
        publish()
    }

    /**
     * Stops the collectors, closes each recorder, publishes the final status and cancels the
     * session scope. Repeat calls do nothing.
     */
    suspend fun close() {
        closeMutex.withLock {
            // A second or concurrent close returns here, so recorders and scope are closed at most
            // once.
            if (closed) return
            closed = true
        }

        // Every job is cancelled before any is joined, so both collectors wind down together
        // rather than one after the other.
        for (job in jobs) {
            job.cancel()
        }
        for (job in jobs) {
            job.join()
        }

        // Closing only after the joins means no onLine or onFix call can still be running against
        // a closed recorder.
        rawRecorder?.close()
        csvRecorder?.close()

        publish() // final counters after close

        // Cancelling the scope comes after publish, which runs on the caller's coroutine and not
        // on this scope.
        scope.cancel()
    }

    internal fun start(
        source: RtkSource,
        transport: RtkTransport,
    ) {
        if (config.rawEnabled) {
            // Produces a RotatingFileSink with stream name "raw" and extension "log"; the CSV sink
            // below uses "csv" for both.
            val recorder = RtkRawRecorder(sink("raw", "log"))
            rawRecorder = recorder
            jobs +=
                scope.launch {
                    transport.lines.collect { line ->
                        recorder.onLine(line.text)
                        // Republishes after every line, so the state flow reflects each write.
                        publish()
                    }
                }
        }
        if (config.csvEnabled) {
            val recorder = FixCsvRecorder(sink("csv", "csv"), transport.kind.name)
            csvRecorder = recorder
            jobs +=
                scope.launch {
                    // Runs inside the coroutine, before the first fix is collected.
                    recorder.start()
                    source.fix.collect { sample ->
                        if (sample != null) {
                            recorder.onFix(sample)
                            publish()
                        }
                    }
                }
        }

        // Initial status push.
        publish()
    }

    private fun sink(
        streamName: String,
        extension: String,
    ): RawLineSink =
        RotatingFileSink(
            dir = config.dir,
            fileNamePrefix = config.fileNamePrefix,
            streamName = streamName,
            extension = extension,
            maxFileBytes = config.maxFileBytes,
            maxFiles = config.maxFiles,
            clock = clock,
        )

    /**
     * Rebuilds the full status from both recorders, so either collector's call reflects both
     * streams.
     */
    private fun publish() {
        _status.value = status()
    }

    companion object {
        /**
         * Wraps a live [source]/[transport] pair in a [RtkRecording] — the only construction
         * path. Returns [Outcome.Failure] for a bad [config] (see [RecorderConfig.validate])
         * rather than throwing; success means the recording is already started.
         *
         * [clock] is handed to each [RotatingFileSink].
         */
        fun wrap(
            source: RtkSource,
            transport: RtkTransport,
            config: RecorderConfig,
            clock: Clock = Clock.system,
        ): Outcome<RtkRecording> {
            // A non-null validation error returns early, before any scope or sink is created.
            config.validate()?.let { return Outcome.Failure(it) }
            // SupervisorJob keeps one collector's failure from cancelling the other; IO suits the
            // file writes.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val recording =
                RtkRecording(
                    config = config,
                    clock = clock,
                    scope = scope,
                )
            // Starting before returning Ok means the state flow already holds the initial status
            // when the caller first sees it.
            recording.start(source, transport)
            return Outcome.Ok(recording)
        }
    }
}
