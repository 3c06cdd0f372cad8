/*
 * Drives one route-following task from the pose stream of an RTK session. startTask plans a route
 * from the current pose and loads it into a NavigationSession. It then passes each later
 * SessionState through handle, first directly and then from a coroutine that collects the state
 * flow until handle returns false. One lock guards all mutable fields across startTask, cancelTask
 * and handle, and every change is published as a new GuideState snapshot. A task ends when
 * navigation reports ARRIVED, when the session stops running, or when cancelTask is called.
 */
package com.galvevan.core.device

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.drift.PositionQuality
import com.galvevan.core.domain.navigation.NavPoint
import com.galvevan.core.domain.navigation.NavProgress
import com.galvevan.core.domain.navigation.NavSessionConfig
import com.galvevan.core.domain.navigation.NavState
import com.galvevan.core.domain.navigation.NavigationSession
import com.galvevan.core.domain.navigation.NoRoute
import com.galvevan.core.domain.navigation.RouteGoal
import com.galvevan.core.domain.navigation.RoutePlan
import com.galvevan.core.domain.navigation.RoutePlanner
import com.galvevan.core.rtk.record.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.takeWhile

class NavigationGuide(private val sessionState: StateFlow<SessionState>, private val planner: RoutePlanner,
    private val navConfig: NavSessionConfig = NavSessionConfig(),
    private val snapThresholdM: Double = 5.0,
    private val scope: CoroutineScope, private val clock: Clock = Clock.system) {

    /**
     * Takes the pose stream from the engine's state flow and otherwise behaves exactly like the
     * primary constructor.
     */
    constructor(engine: RtkSessionEngine, planner: RoutePlanner, navConfig: NavSessionConfig = NavSessionConfig(),
        snapThresholdM: Double = 5.0, scope: CoroutineScope, clock: Clock = Clock.system) :
        this(engine.state, planner, navConfig, snapThresholdM, scope, clock)

    private val lock = Any(); private val _state = MutableStateFlow(GuideState())
    val state: StateFlow<GuideState> get() = _state
    private var counters = GuideCounters(); private var taskActive = false
    private var collector: Job? = null; private var routePlan: RoutePlan? = null
    /**
     * lastProcessedPoseTs stays null until a pose is handled after startTask, so the first pose of
     * a task is never skipped as a duplicate. lastKnownPoint is reused when a session update
     * carries no pose.
     */
    private var lastProcessedPoseTs: Long? = null; private var lastKnownPoint: NavPoint? = null
    private val navigation = NavigationSession(navConfig)

    fun startTask(goal: RouteGoal): Outcome<RoutePlan> = synchronized(lock) {
        val pose = sessionState.value.pose ?: return Outcome.Failure(
            FailureReason(code = CODE_NO_POSE, detail = "当前会话无位姿，无法规划"))
        // Route coordinates use east as x and negated north as y, so east 3.0 and north 4.0 become
        // NavPoint(3.0, -4.0). handle converts poses the same way.
        val startPoint = NavPoint(pose.eastM, -pose.northM)
        when (val result = planner.planFrom(startPoint, goal, snapThresholdM)) {
            is NoRoute -> return Outcome.Failure(FailureReason(
                code = result.reason.name, detail = result.detail.ifEmpty { null }))
            is RoutePlan -> {
                // Stops any collector left from an earlier task before that task's state is
                // overwritten, so two collectors never drive the same session.
                cancelCollector()
                navigation.load(result); routePlan = result; lastKnownPoint = startPoint
                lastProcessedPoseTs = null; taskActive = true
                counters = counters.copy(tasksStarted = counters.tasksStarted + 1)
                publishProgress(navigation.progress, active = true)
                val initial = sessionState.value
                // The current state is handled synchronously first, which works because JVM
                // monitors are reentrant. The collector starts only if that call left the task
                // active. StateFlow replays the same value to the collector, and the timestamp
                // check in handle skips it.
                if (handle(initial)) { collector = scope.launch { sessionState.takeWhile { handle(it) }.collect {} } }
                return Outcome.Ok(result)
            }
        }
    }

    fun cancelTask() { synchronized(lock) {
        if (!taskActive) return; cancelCollector(); taskActive = false
        counters = counters.copy(tasksCancelled = counters.tasksCancelled + 1); publishIdle()
    } }

    private fun cancelCollector() { collector?.cancel(); collector = null }

    /**
     * Returns whether the task should keep receiving states; returning false ends the takeWhile
     * and with it the collector coroutine.
     */
    internal fun handle(session: SessionState): Boolean = synchronized(lock) {
        if (!taskActive) return false
        // A stopped session ends the task without counting it as cancelled or completed. The
        // collector reference is only dropped, not cancelled, because this call runs inside it and
        // returning false finishes it.
        if (!session.running) { taskActive = false; collector = null; publishIdle(); return false }
        val pose = session.pose
        if (pose != null && lastProcessedPoseTs != null && pose.timestampMs == lastProcessedPoseTs) return true
        val quality = pose?.quality ?: PositionQuality.INVALID
        // With no pose, navigation ticks at the last known point with INVALID quality, and the
        // update is ignored if no point is known yet. lastProcessedPoseTs is left untouched in
        // that case, so every pose-less state produces a tick.
        val point = if (pose != null) NavPoint(pose.eastM, -pose.northM) else (lastKnownPoint ?: return true)
        if (pose != null) { lastKnownPoint = point; lastProcessedPoseTs = pose.timestampMs }
        val progress: NavProgress = navigation.onPose(point, quality)
        // Tick, waypoint, off-route and no-RTK counts are copied from the navigation session's
        // running totals, not accumulated here.
        counters = counters.copy(poseTicks = progress.ticks, waypointsReached = progress.waypointsReached,
            offRouteCount = progress.offRouteCount, noRtkTicks = progress.noRtkTicks)
        return if (progress.state == NavState.ARRIVED) {
            taskActive = false; collector = null
            counters = counters.copy(tasksCompleted = counters.tasksCompleted + 1)
            publishProgress(progress, active = false); false
        } else { publishProgress(progress, active = true); true }
    }

    private fun publishProgress(progress: NavProgress, active: Boolean) {
        _state.value = GuideState(taskActive = active, route = routePlan, currentWaypoint = progress.nextWaypoint,
            currentWaypointIndex = progress.waypointIndex, remainingDistanceM = progress.remainingDistanceM,
            lateralDeviationM = progress.lateralOffsetM, navState = progress.state, counters = counters, updatedAtMs = clock.nowMs()) }

    /**
     * Keeps the last plan so observers can still see which route ended; currentWaypointIndex -1 marks
     * that there is no current waypoint.
     */
    private fun publishIdle() { _state.value = GuideState(taskActive = false, route = routePlan, currentWaypointIndex = -1,
        navState = NavState.IDLE, counters = counters, updatedAtMs = clock.nowMs()) }

    companion object { const val CODE_NO_POSE = "NoPose" }
}
