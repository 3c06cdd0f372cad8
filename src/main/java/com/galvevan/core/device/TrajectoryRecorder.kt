/*
 * Turns a stream of live session states into a recorded trajectory of local east/north points.
 * start launches a collector that hands each state to onSession. onSession filters by the running
 * flags, position quality, a repeated timestamp, spacing and the point cap before appending. One
 * lock guards the points, origin, id, start time and all writes to the observable state, and
 * trajectory returns a copy taken under it.
 */
package com.galvevan.core.device

import com.galvevan.core.domain.drift.PositionQuality
import com.galvevan.core.domain.geo.GeoPoint
import com.galvevan.core.domain.trajectory.Trajectory
import com.galvevan.core.domain.trajectory.TrajectoryPoint
import com.galvevan.core.rtk.record.Clock
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Records the poses carried by the [SessionState]s emitted on [stateFlow] as a
 * [Trajectory].
 *
 * Samples are quality-gated and density-gated (by interval and distance), and
 * no further points are added once [TrajectoryRecorderConfig.maxPoints] is
 * reached.
 */
class TrajectoryRecorder(
    private val stateFlow: Flow<SessionState>,
    private val config: TrajectoryRecorderConfig = TrajectoryRecorderConfig(),
    private val clock: Clock = Clock.system,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
) {
    private val lock = Any()
    private val points = ArrayList<TrajectoryPoint>()
    private var origin: GeoPoint? = null
    private var trajectoryId: String = idFactory()
    // Reported as the start while no points exist; set on the first start with an empty list and
    // on every reset.
    private var startedAtMs: Long = 0L

    private val _state = MutableStateFlow(TrajectoryRecorderState())

    /** Live recording state (start/stop/reset drive it). */
    val state: StateFlow<TrajectoryRecorderState> = _state.asStateFlow()

    private var collectJob: Job? = null

    /** Begins recording the live session stream. No-op if already recording. */
    fun start() {
        synchronized(lock) {
            if (_state.value.running) return
            // Restarting after stop with points kept leaves the earlier start time as is.
            if (points.isEmpty()) startedAtMs = clock.nowMs()
            _state.value = _state.value.copy(running = true)
        }
        collectJob = scope.launch {
            stateFlow.collect(::onSession)
        }
    }

    /** Stops recording; collected points are kept for [trajectory]. */
    fun stop() {
        val job: Job?
        synchronized(lock) {
            if (!_state.value.running) return
            _state.value = _state.value.copy(running = false)
            job = collectJob
            collectJob = null
        }
        job?.cancel()
    }

    /** Clears all points and starts a fresh trajectory (new id); the running flag is kept. */
    fun reset() {
        synchronized(lock) {
            points.clear()
            origin = null
            // The fresh id and start time apply even while running; the next accepted sample
            // becomes the first point.
            startedAtMs = clock.nowMs()
            trajectoryId = idFactory()
            _state.value = _state.value.copy(pointCount = 0, lastAtMs = null, truncated = false)
        }
    }

    /** Snapshot of everything recorded so far, as a [Trajectory]. */
    fun trajectory(): Trajectory = synchronized(lock) {
        // Copying under the lock keeps the returned trajectory unaffected by later appends; an
        // empty list falls back to startedAtMs and a null end.
        val list = points.toList()
        Trajectory(
            id = trajectoryId,
            startedAtMs = list.firstOrNull()?.timestampMs ?: startedAtMs,
            endedAtMs = list.lastOrNull()?.timestampMs,
            origin = origin,
            points = list,
        )
    }

    internal fun onSession(session: SessionState) {
        synchronized(lock) {
            // Origin follows every session state, even while not recording, so it is current once
            // recording starts.
            session.origin?.let { origin = it }
        }
        // This unlocked read drops samples cheaply; running is checked again under the lock
        // because stop may have run in between.
        val snapshot = _state.value
        if (!snapshot.running || !session.running) return
        val sample = session.pose ?: return
        if (!accepts(sample.quality)) return

        synchronized(lock) {
            if (!_state.value.running) return
            // After the cap is hit, every sample is dropped until reset.
            if (_state.value.truncated) return
            val last = points.lastOrNull()
            if (last != null) {
                // Skip a sample whose timestamp duplicates the last point's.
                if (sample.timestampMs == last.timestampMs) return
                val dt = sample.timestampMs - last.timestampMs
                val dx = sample.eastM - last.eastM
                val dy = sample.northM - last.northM
                val dist = kotlin.math.hypot(dx, dy)
                // Either gate suffices: with defaults, 400 ms and 0.8 m later is kept, 400 ms and
                // 0.2 m is dropped, 1200 ms and 0 m is kept; an earlier timestamp gives a negative
                // dt, so only distance can admit it.
                if (dt < config.minIntervalMs && dist < config.minDistanceM) return
            }
            append(sample.toTrajectoryPoint())
        }
    }

    private fun append(point: TrajectoryPoint) {
        points.add(point)
        // With the default cap of 50 000, the 50 000th point is still kept and sets truncated.
        val truncate = points.size >= config.maxPoints
        _state.value = _state.value.copy(
            pointCount = points.size,
            lastAtMs = point.timestampMs,
            truncated = _state.value.truncated || truncate,
        )
    }

    private fun accepts(quality: PositionQuality): Boolean =
        qualityRank(quality) >= qualityRank(config.minQuality)

    private companion object {
        // With the default FLOAT minimum, only FLOAT and FIXED, ranks 2 and 3, pass accepts.
        fun qualityRank(quality: PositionQuality): Int = when (quality) {
            PositionQuality.FIXED -> 3
            PositionQuality.FLOAT -> 2
            PositionQuality.SINGLE -> 1
            PositionQuality.INVALID -> 0
        }
    }
}
