/*
 * Runs one RTK positioning session at a time. start builds a transport and source, can wrap them
 * in a recording, and launches collectors that merge channel, link, fix, satellite, correction and
 * recorder updates into one StateFlow. Each fix becomes east/north/up metres relative to the
 * session's first fix. That value is smoothed by the drift pipeline, passed through calibration,
 * and projected back to plan and WGS84 coordinates before it is published. A Mutex makes start,
 * stop and updateRecording take turns on the mutable lifecycle fields, and stop cancels and joins
 * every collector before tearing down recording, source and corrections.
 *
 * Maps the RTK solution quality to the domain-layer position quality, one value for each value of
 * the same name.
 */
package com.galvevan.core.device

import com.galvevan.core.common.Outcome
import com.galvevan.core.common.math.Vec3
import com.galvevan.core.domain.calibration.CalibrationApplier
import com.galvevan.core.domain.calibration.CalibrationRecord
import com.galvevan.core.domain.calibration.PlanePoint
import com.galvevan.core.domain.drift.DriftEstimate
import com.galvevan.core.domain.drift.DriftPipeline
import com.galvevan.core.domain.drift.PositionQuality
import com.galvevan.core.domain.drift.PositionSample
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.geo.GeoBridge
import com.galvevan.core.domain.geo.GeoPoint
import com.galvevan.core.rtk.api.RtkConfig
import com.galvevan.core.rtk.api.RtkFix
import com.galvevan.core.rtk.api.RtkSignal
import com.galvevan.core.rtk.api.RtkTransport
import com.galvevan.core.rtk.api.SatelliteStatus
import com.galvevan.core.rtk.api.SolutionQuality
import com.galvevan.core.rtk.api.TransportState
import com.galvevan.core.rtk.impl.DefaultRtkSource
import com.galvevan.core.rtk.parse.NmeaParser
import com.galvevan.core.rtk.record.Clock
import com.galvevan.core.rtk.record.RecorderConfig
import com.galvevan.core.rtk.record.RtkRecording
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 将 RTK 解算质量映射为领域层定位质量。 */
internal fun SolutionQuality.toPositionQuality(): PositionQuality = when (this) {
    SolutionQuality.FIXED -> PositionQuality.FIXED
    SolutionQuality.FLOAT -> PositionQuality.FLOAT
    SolutionQuality.SINGLE -> PositionQuality.SINGLE
    SolutionQuality.INVALID -> PositionQuality.INVALID
}

/**
 * Takes a transport factory that start calls once per lifecycle. recordingConfig,
 * calibrationRecord and calibrationAreaId are consumed during construction rather than kept as
 * constructor properties.
 */
class RtkSessionEngine internal constructor(
    private val transportFactory: () -> RtkTransport,
    private val config: RtkConfig = RtkConfig(),
    private val correctionController: RtkCorrectionController? = null,
    recordingConfig: RecorderConfig? = null,
    private val driftPipeline: DriftPipeline = DriftPipeline(),
    calibrationRecord: CalibrationRecord? = null,
    calibrationAreaId: String? = null,
    private val geoBridge: GeoBridge = DefaultGeoBridge(),
    private val initialChannel: RtkChannelStatus = RtkChannelStatus.PLACEHOLDER,
    private val scope: CoroutineScope,
    private val clock: Clock = Clock.system,
) {
    /**
     * Wraps a single transport in a factory that returns the same instance on every call, so each
     * restart reuses that transport.
     */
    constructor(
        transport: RtkTransport,
        config: RtkConfig = RtkConfig(),
        correctionController: RtkCorrectionController? = null,
        recordingConfig: RecorderConfig? = null,
        driftPipeline: DriftPipeline = DriftPipeline(),
        calibrationRecord: CalibrationRecord? = null,
        calibrationAreaId: String? = null,
        geoBridge: GeoBridge = DefaultGeoBridge(),
        initialChannel: RtkChannelStatus = RtkChannelStatus.PLACEHOLDER,
        scope: CoroutineScope,
        clock: Clock = Clock.system,
    ) : this(
        { transport },
        config,
        correctionController,
        recordingConfig,
        driftPipeline,
        calibrationRecord,
        calibrationAreaId,
        geoBridge,
        initialChannel,
        scope,
        clock,
    )

    /**
     * Calibration is fixed for the engine's lifetime; no method replaces the applier.
     */
    private val applier = CalibrationApplier(calibrationRecord, calibrationAreaId)
    /**
     * The area id is reported only while the applier is active, so an inactive record yields null
     * even when it carries an id.
     */
    private val activeAreaId = calibrationRecord?.areaId?.takeIf { applier.active }
    private val initialCorrection = correctionController?.initialStatus ?: RtkCorrectionStatus.NONE

    /**
     * Seeded with the initial channel and correction status so observers have values before start
     * is called.
     */
    private val _state = MutableStateFlow(
        SessionState(
            channel = initialChannel,
            correction = initialCorrection,
        ),
    )

    /** Observable state of the RTK session. */
    val state: StateFlow<SessionState> = _state

    /**
     * The receiver's latest GGA sentence, as read from the transport; direct NTRIP streams it to
     * the caster.
     */
    @Volatile
    var latestGga: String? = null
        private set

    /**
     * Guards running, transport, source, recording, recorderJob, recordingConfig and jobs; every
     * lifecycle method changes them only while holding this lock.
     */
    private val lifecycle = Mutex()
    /**
     * True only between a fully successful start and the next stop; failed starts leave it false.
     */
    private var running = false
    private var transport: RtkTransport? = null
    private var source: DefaultRtkSource? = null
    private var recording: RtkRecording? = null
    private var recorderJob: Job? = null
    /**
     * Replaced by updateRecording, so the next start always wraps with the most recent
     * configuration, or none if it was set to null.
     */
    private var recordingConfig: RecorderConfig? = recordingConfig
    /**
     * Geo point of the lifecycle's first fix, used as the local ENU frame origin; start clears it
     * so each lifecycle gets a new frame.
     */
    private var origin: GeoPoint? = null
    private val jobs = mutableListOf<Job>()

    /** Starts one RTK lifecycle. */
    suspend fun start(): Outcome<Unit> = lifecycle.withLock {
        // Calling start again while running returns Ok without creating another transport or
        // source.
        if (running) return@withLock Outcome.Ok(Unit)

        val startedTransport = transportFactory()
        val startedSource = DefaultRtkSource(startedTransport, config.singleAntenna)
        val startedRecording = recordingConfig?.let { recorder ->
            val outcome = RtkRecording.wrap(
                source = startedSource,
                transport = startedTransport,
                config = recorder,
                clock = clock,
            )
            // If the recording cannot be wrapped, the new source is stopped and start fails before
            // any engine field or state changes, so the engine stays stopped.
            when (outcome) {
                is Outcome.Ok -> outcome.value
                is Outcome.Failure -> {
                    startedSource.stop()
                    return@withLock Outcome.Failure(outcome.reason)
                }
            }
        }

        // Drift history, origin and cached satellites are cleared before any collector runs, so
        // the first fix of this lifecycle sets a fresh origin.
        driftPipeline.reset()
        origin = null
        latestSatellites = null
        transport = startedTransport
        source = startedSource
        recording = startedRecording
        attachRecorderJob(startedRecording)

        // Publishes the transport kind and its current state at once and keeps initialChannel's
        // detail; the state collector below calls rtkChannelStatus without a detail argument.
        _state.update { current ->
            current.copy(
                channel = rtkChannelStatus(
                    kind = startedTransport.kind,
                    state = startedTransport.state.value,
                    detail = initialChannel.detail,
                ),
            )
        }

        // All collectors are launched before startedSource.start, so updates emitted while the
        // source starts are handled by this engine.
        jobs += scope.launch {
            startedTransport.state.collect { channelState ->
                _state.update { current ->
                    current.copy(
                        channel = rtkChannelStatus(
                            kind = startedTransport.kind,
                            state = channelState,
                        ),
                    )
                }
            }
        }
        jobs += scope.launch {
            startedSource.linkState.collect { linkState ->
                _state.update { it.copy(linkState = linkState) }
            }
        }
        jobs += scope.launch {
            startedSource.fix.collect { fix -> onFix(fix) }
        }
        jobs += scope.launch {
            startedSource.satellites.collect { satellites -> latestSatellites = satellites }
        }
        jobs += scope.launch {
            startedTransport.lines.collect { line ->
                if (NmeaParser.parse(line.text)?.type == "GGA") latestGga = line.text
            }
        }

        correctionController?.let { controller ->
            jobs += scope.launch {
                // A failing correction stream ends forwarding without failing the session.
                try {
                    // Correction payloads are written to the transport unchanged, in the order the
                    // controller emits them.
                    controller.corrections.collect { payload ->
                        startedTransport.write(payload)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that the cancel-and-join in stop and in a failed
                    // start ends this job normally.
                    throw e
                } catch (_: Throwable) {
                }
            }
            jobs += scope.launch {
                controller.statusFlow().collect { correction ->
                    _state.update { it.copy(correction = correction) }
                }
            }
        }

        // On failure, collectors are cancelled, the recording is closed and all session fields are
        // cleared. The channel then shows ERROR with the failure detail, or initialChannel's
        // detail when the failure has none, and running stays false.
        when (val outcome = startedSource.start(config)) {
            is Outcome.Ok -> Unit
            is Outcome.Failure -> {
                jobs.forEach { it.cancel() }
                jobs.forEach { it.join() }
                jobs.clear()
                detachRecorderJob()
                recording?.close()
                recording = null
                source = null
                transport = null
                _state.update {
                    it.copy(
                        channel = rtkChannelStatus(
                            kind = startedTransport.kind,
                            state = TransportState.ERROR,
                            detail = outcome.reason.detail ?: initialChannel.detail,
                        ),
                    )
                }
                return@withLock Outcome.Failure(outcome.reason)
            }
        }

        // running is set before the correction controller starts, so a controller failure does not
        // undo the session. It only shows an ERROR correction status whose error text is the
        // reason's detail, or its code when there is no detail.
        running = true
        _state.update { it.copy(running = true) }
        correctionController?.let { controller ->
            when (val outcome = controller.start()) {
                is Outcome.Ok -> Unit
                is Outcome.Failure -> _state.update {
                    it.copy(
                        correction = RtkCorrectionStatus(
                            mode = controller.initialStatus.mode,
                            state = RtkCorrectionState.ERROR,
                            detail = outcome.reason.detail ?: outcome.reason.code,
                        ),
                    )
                }
            }
        }
        Outcome.Ok(Unit)
    }

    /** Stops the active lifecycle. */
    suspend fun stop() {
        lifecycle.withLock {
            // Calling stop when nothing is running does nothing.
            if (!running) return@withLock

            running = false
            // Cancels every collector first and then joins them, so they wind down together and
            // none can write state after the teardown below.
            jobs.forEach { it.cancel() }
            jobs.forEach { it.join() }
            jobs.clear()
            detachRecorderJob()
            recording?.close()
            // The status is read after close so the published recorder state reflects the closed
            // recording.
            val finalRecorder = recording?.status()
            recording = null
            source?.stop()
            source = null
            transport = null
            // runCatching discards any exception from close so the rest of the teardown and the
            // final state update still run.
            correctionController?.run { runCatching { close() } }
            correctionController?.let { controller ->
                _state.update {
                    it.copy(
                        correction = RtkCorrectionStatus(
                            mode = controller.initialStatus.mode,
                            state = RtkCorrectionState.IDLE,
                        ),
                    )
                }
            }
            // A PLACEHOLDER channel is left as is; any other channel keeps its kind and detail but
            // shows IDLE. The recorder status falls back to the last published one when there was
            // no recording.
            _state.update {
                it.copy(
                    running = false,
                    recorder = finalRecorder ?: it.recorder,
                    channel = if (it.channel.kind == RtkChannelKind.PLACEHOLDER) {
                        it.channel
                    } else {
                        it.channel.copy(state = RtkChannelState.IDLE)
                    },
                )
            }
        }
    }

    /** Replaces or removes recording before startup, or swaps it on an active source. */
    suspend fun updateRecording(config: RecorderConfig?): Outcome<Unit> = lifecycle.withLock {
        // An invalid config is rejected before any other step, whether or not the session is
        // running.
        config?.validate()?.let { return@withLock Outcome.Failure(it) }

        // While stopped, the config is only stored for the next start.
        if (!running) {
            recordingConfig = config
            return@withLock Outcome.Ok(Unit)
        }

        val activeSource = source ?: return@withLock Outcome.Ok(Unit)
        val activeTransport = transport ?: return@withLock Outcome.Ok(Unit)
        // The new recording is wrapped on the live source before the old one is touched, so a wrap
        // failure leaves the current recording in place.
        val nextRecording = config?.let { recorder ->
            when (
                val outcome = RtkRecording.wrap(
                    source = activeSource,
                    transport = activeTransport,
                    config = recorder,
                    clock = clock,
                )
            ) {
                is Outcome.Ok -> outcome.value
                is Outcome.Failure -> return@withLock Outcome.Failure(outcome.reason)
            }
        }

        val oldRecording = recording
        recording = nextRecording
        recordingConfig = config
        // The old status collector is detached before the old recording is closed, so status
        // changes it emits while closing never reach state.
        detachRecorderJob()
        attachRecorderJob(nextRecording)
        oldRecording?.close()

        // Prefers the new recording's status. When the recording was removed, the closed old
        // recording's final status is used instead, and otherwise the last published value.
        val status = nextRecording?.status()
            ?: oldRecording?.status()
            ?: _state.value.recorder
        _state.update { it.copy(recorder = status) }
        Outcome.Ok(Unit)
    }

    private fun attachRecorderJob(current: RtkRecording?) {
        val active = current ?: return
        // Copies every status the recording emits into state until detachRecorderJob cancels this
        // job.
        recorderJob = scope.launch {
            active.statusFlow().collect { recorder ->
                _state.update { it.copy(recorder = recorder) }
            }
        }
    }

    private suspend fun detachRecorderJob() {
        recorderJob?.cancel()
        // Joining ensures the old collector has finished before the caller swaps or closes
        // recordings.
        recorderJob?.join()
        recorderJob = null
    }

    private fun onFix(fix: RtkFix?) {
        // A null fix is a gap. Before any fix has set an origin it is ignored; afterwards the
        // drift pipeline extrapolates at the current clock time and the result is published as
        // INVALID, with signal data coming only from cached satellites.
        if (fix == null) {
            val current = origin ?: return
            val estimate = driftPipeline.processGap(clock.nowMs())
            publish(estimate, current, PositionQuality.INVALID, signalOf(null))
            return
        }
        val point = GeoPoint(fix.latDeg, fix.lonDeg, fix.altM)
        // The first fix becomes the origin, so its own ENU is (0,0,0); a later fix 10 m east of it
        // maps to about x = 10.
        val localOrigin = origin ?: point.also { origin = it }
        val enu = geoBridge.toEnu(localOrigin, point)
        // A fix whose ENU conversion yields NaN in any axis is dropped without updating state.
        if (enu.x.isNaN() || enu.y.isNaN() || enu.z.isNaN()) return

        val quality = fix.quality.toPositionQuality()
        val sample = PositionSample(
            timestampMs = fix.timestampMs,
            eastM = enu.x.toDouble(),
            northM = enu.y.toDouble(),
            upM = enu.z.toDouble(),
            quality = quality,
            headingDeg = fix.headingDeg,
            pitchDeg = fix.pitchDeg,
        )
        publish(driftPipeline.process(sample), localOrigin, quality, signalOf(fix))
    }

    private fun publish(
        estimate: DriftEstimate,
        localOrigin: GeoPoint,
        quality: PositionQuality,
        signal: RtkSignal,
    ) {
        // Calibration is applied to the drift-smoothed position, not to the raw fix.
        val plane = applier.apply(PlanePoint(estimate.eastM, estimate.northM, estimate.upM))
        // The plan conversion receives Float components, so it has less precision than the Double
        // east/north/up stored in the pose. A null plan point leaves lat, lon and alt null.
        val planPoint = geoBridge.enuToPlan(
            origin = localOrigin,
            enu = Vec3(plane.eastM.toFloat(), plane.northM.toFloat(), plane.upM.toFloat()),
        )
        val wgs84 = planPoint?.let { geoBridge.planToWgs84(it.xMm, it.yMm, it.altMm) }
        val pose = SessionPose(
            timestampMs = estimate.timestampMs,
            eastM = plane.eastM,
            northM = plane.northM,
            upM = plane.upM,
            latDeg = wgs84?.latDeg,
            lonDeg = wgs84?.lonDeg,
            altM = wgs84?.altM,
            headingDeg = estimate.headingDeg,
            quality = quality,
            rtkDriftState = estimate.state,
            calibrated = applier.active,
        )
        val calibration = CalibrationStatus(
            active = applier.active,
            passthroughCount = applier.passthroughCount,
            areaId = activeAreaId,
        )
        // The recorder status is also refreshed on every published fix, alongside the recorder
        // collector's updates.
        _state.update { current ->
            current.copy(
                origin = localOrigin,
                pose = pose,
                calibration = calibration,
                recorder = recording?.status() ?: current.recorder,
                signal = signal,
            )
        }
    }

    /**
     * Fix fields take precedence. Cached satellite status fills satellitesUsed and hdop only when
     * the fix lacks them, baseline comes only from the fix and maxCn0 only from satellites. A null
     * fix reports INVALID quality.
     */
    private fun signalOf(fix: RtkFix?): RtkSignal {
        val status = latestSatellites
        return RtkSignal(
            quality = fix?.quality ?: SolutionQuality.INVALID,
            satellitesUsed = fix?.satellitesUsed ?: status?.used,
            hdop = fix?.hdop ?: status?.hdop,
            baselineM = fix?.baselineM,
            maxCn0 = status?.maxCn0,
        )
    }

    /**
     * Written by the satellite collector, cleared in start and read only by signalOf; it may still
     * be null when the first fix arrives.
     */
    private var latestSatellites: SatelliteStatus? = null
}
