/*
 * Tracks progress along a loaded RoutePlan as a state machine driven only by pose observations.
 * load and reset set every counter and the target waypoint index. Each onPose call then either
 * counts an invalid fix toward NO_RTK, or checks arrival at the target, advances it and recomputes
 * the offset and remaining length. Every path ends by rebuilding progress from the private fields.
 * Distances use only the x and z coordinates.
 */
package com.galvevan.core.domain.navigation

import com.galvevan.core.domain.drift.PositionQuality
import kotlin.math.hypot

/**
 * 导航进度跟踪会话（纯逻辑状态机，**不持任何定时器 / 时钟**）。
 *
 * 调用方以 [load] 装入 [RoutePlan]，再对每次位姿观测调用一次 [onPose]：
 *  - 偏离当前航段超过 [NavSessionConfig.offRouteThresholdM] → [NavState.OFF_ROUTE]；
 *    连续 [NavSessionConfig.noRtkTicks] 次无效定位 → [NavState.NO_RTK]；
 *  - 走到目标点 → 前进到下一航点；末点 ≤ [NavSessionConfig.arrivalRadiusM] → [NavState.ARRIVED]。
 */
class NavigationSession(val config: NavSessionConfig = NavSessionConfig()) {

    private var plan: RoutePlan? = null
    /**
     * The index is -1 when idle and at least 1 while navigating, so targetIndex - 1 is always the
     * start of the current leg. It equals waypoints.size once the route is complete.
     */
    private var targetIndex = -1 // 当前要走向的 waypoints 下标
    private var state = NavState.IDLE
    private var lateral = 0.0
    private var remaining = 0.0
    private var ticks = 0L
    private var consecutiveNoRtk = 0
    private var offRouteCount = 0L
    private var waypointsReached = 0L

    /** 当前进度快照（[load] / [reset] / [onPose] 后刷新；未装入前为 [NavState.IDLE] 初值）。 */
    var progress: NavProgress = idleProgress()
        private set

    /**
     * 装入新路线并复位全部累计。
     * 仅 1 个 waypoint 时直接判 [NavState.ARRIVED]。
     */
    fun load(plan: RoutePlan) {
        this.plan = plan
        ticks = 0L
        consecutiveNoRtk = 0
        offRouteCount = 0L
        waypointsReached = 0L
        lateral = 0.0
        // RoutePlan forbids an empty list, so this is the single-waypoint case. targetIndex equals
        // size, so snapshot reports no current waypoint.
        if (plan.waypoints.size <= 1) {
            targetIndex = plan.waypoints.size
            state = NavState.ARRIVED
            remaining = 0.0
        } else {
            targetIndex = 1
            state = NavState.NAVIGATING
            remaining = plan.totalLengthM
        }
        progress = snapshot()
    }

    /** 复位到 IDLE 并清空 plan。 */
    fun reset() {
        plan = null
        targetIndex = -1
        state = NavState.IDLE
        ticks = 0L
        consecutiveNoRtk = 0
        offRouteCount = 0L
        waypointsReached = 0L
        lateral = 0.0
        remaining = 0.0
        progress = snapshot()
    }

    /**
     * 消费一次位姿观测。无 plan / 已 [NavState.ARRIVED] 时忽略（原样返回当前快照）。
     * @return 刷新后的 [progress]。
     */
    fun onPose(position: NavPoint, quality: PositionQuality): NavProgress {
        val p = plan
        if (p == null || state == NavState.ARRIVED) return progress
        ticks++
        // 无 RTK 失跟：计数器累计，达阈值转 NO_RTK（不计入偏航次数）。
        if (quality == PositionQuality.INVALID) {
            consecutiveNoRtk++
            if (consecutiveNoRtk >= config.noRtkTicks) state = NavState.NO_RTK
            progress = snapshot()
            return progress
        }
        consecutiveNoRtk = 0
        // 到达目标节点 → 前进到下一段 / 全程到达。
        val target = p.waypoints[targetIndex]
        // Only the current target is tested, so at most one waypoint is passed per call. After
        // advancing, control falls through and measures against the new leg in the same call.
        if (hypot(target.position.xM - position.xM, target.position.zM - position.zM) <= config.arrivalRadiusM) {
            waypointsReached++
            targetIndex++
            if (targetIndex >= p.waypoints.size) {
                state = NavState.ARRIVED
                remaining = 0.0
                lateral = 0.0
                progress = snapshot()
                return progress
            }
            state = NavState.NAVIGATING
        }
        // 朝当前目标点行进中：更新偏离度与剩余长度。
        val wp = p.waypoints[targetIndex]
        lateral = distanceToSegment(position, p.waypoints[targetIndex - 1].position, wp.position)
        // Remaining is the sum of the legs after the target plus the straight line to it. With
        // segments [10, 20, 30], targetIndex 2 and the target 5 m away, it is 30 + 5 = 35.
        remaining = p.segmentLengthsM.subList(targetIndex, p.segmentLengthsM.size).sum() +
            hypot(wp.position.xM - position.xM, wp.position.zM - position.zM)
        val off = lateral > config.offRouteThresholdM
        if (off) {
            // Reaching a waypoint resets state to NAVIGATING, so still being off course on the
            // next leg counts as a new entry. Coming from NO_RTK straight into an off-route pose
            // also counts.
            if (state != NavState.OFF_ROUTE) offRouteCount++ // 进入偏航边沿计一次
            state = NavState.OFF_ROUTE
        } else {
            state = NavState.NAVIGATING
        }
        progress = snapshot()
        return progress
    }

    private fun snapshot(): NavProgress {
        val p = plan
        val current = p?.waypoints?.getOrNull(targetIndex)
        return NavProgress(
            state = state,
            remainingDistanceM = remaining,
            nextWaypoint = current,
            lateralOffsetM = lateral,
            waypointIndex = targetIndex,
            ticks = ticks,
            noRtkTicks = consecutiveNoRtk,
            offRouteCount = offRouteCount,
            waypointsReached = waypointsReached,
        )
    }

    private fun idleProgress() = NavProgress(
        state = NavState.IDLE,
        remainingDistanceM = 0.0,
        nextWaypoint = null,
        lateralOffsetM = 0.0,
        waypointIndex = -1,
        ticks = 0,
        noRtkTicks = 0,
        offRouteCount = 0,
        waypointsReached = 0,
    )

    /** 点 [p] 到线段 [a,b] 的钳制垂距（用于当前航段偏离度）。 */
    private fun distanceToSegment(p: NavPoint, a: NavPoint, b: NavPoint): Double {
        val dx = b.xM - a.xM
        val dz = b.zM - a.zM
        val len2 = dx * dx + dz * dz
        if (len2 <= 0.0) return hypot(p.xM - a.xM, p.zM - a.zM)
        val raw = ((p.xM - a.xM) * dx + (p.zM - a.zM) * dz) / len2
        // Clamping projects onto the segment rather than the infinite line. For a=(0,0), b=(10,0),
        // p=(15,3), raw is 1.5 and t is 1, giving hypot(5,3) ≈ 5.83.
        val t = raw.coerceIn(0.0, 1.0)
        return hypot(p.xM - (a.xM + dx * t), p.zM - (a.zM + dz * t))
    }
}
