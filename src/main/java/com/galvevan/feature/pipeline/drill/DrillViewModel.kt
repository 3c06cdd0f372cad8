/*
 * Runs a field rehearsal of one pipeline line. It loads the segments of the first area, groups
 * them by name prefix, chains each group into a polyline in local metres, and offers the longest
 * chain per group as a line option. After a line is selected and the drill starts on a FIXED or
 * FLOAT fix, each RTK pose is taken relative to the start pose and advanced along the line, which
 * gives chainage, lateral offset, a thinned track and the matching point on the line. The origin
 * and last-chainage fields are set by startDrill and resetOrigin and read by onSession. All output
 * goes through one UiState flow.
 */
package com.galvevan.feature.pipeline.drill

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.core.device.RtkSessionEngine
import com.galvevan.core.device.SessionState
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.drift.PositionQuality
import com.galvevan.core.domain.drill.DrillLine
import com.galvevan.core.domain.drill.DrillProgress
import com.galvevan.core.domain.drill.Vec2
import com.galvevan.core.domain.drill.formatDrillDistance
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.scene3d.SceneSpan3
import com.galvevan.core.domain.scene3d.SegmentChainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.hypot

/**
 * 演练模式：在区域内选一条管线 → 用 RTK 实地走一遍 → 实时显示里程/偏距。
 *
 * 同 name 前缀（[lineKeyOf]）的管段经 [SegmentChainer] 串接为一条连续折线 [DrillLine]。
 * 定位会话由 [RtkSessionEngine] 提供；本 VM 只订阅 [RtkSessionEngine.state] 做投影与进度。
 */
class DrillViewModel(
    private val areaRepository: AreaRepository,
    private val pipelineRepository: PipelineRepository,
    private val rtkSessionEngine: RtkSessionEngine,
) : ViewModel() {

    /**
     * This is the only state the screen sees. onSession assigns _ui.value from a copy of the
     * current value, while the public actions go through update.
     */
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /** 线路选项：站心折线及用于里程计算的 [DrillLine]。 */
    data class LineOption(
        val key: String, // lineKey
        val displayName: String,
        val segmentNames: List<String>,
        val points: List<Vec2>, // 站心折线（米）
        val line: DrillLine, // 里程/投影内核
    ) {
        // Delegates to the DrillLine, so sorting and finish checks use the same length that the
        // projection uses.
        val totalM: Double get() = line.totalM
    }

    /**
     * These hold the pose at the moment of start or reset. onSession subtracts them from every
     * later pose and adds the first point of the selected line, so the track begins at the line start.
     */
    private var originEast = 0.0
    private var originNorth = 0.0
    /**
     * This is the chainage of the last accepted sample, passed back into DrillProgress.advance. It
     * resets to 0 on start and reset, and rejected jump samples leave it unchanged.
     */
    private var lastChainage = 0.0

    init {
        // 先启动定位会话（失败也继续加载线路），再订阅 state 做投影与进度。
        viewModelScope.launch {
            // A failed start is swallowed so that the lines still load. The state collector below
            // runs in its own coroutine, so signal fields update even before the lines arrive.
            runCatching { rtkSessionEngine.start() }
            loadLines()
        }
        viewModelScope.launch {
            rtkSessionEngine.state.collect { onSession(it) }
        }
    }

    private suspend fun loadLines() {
        // Only the first area is used. A repository failure is handled the same as having no area.
        val area = runCatching { areaRepository.list().firstOrNull() }.getOrNull()
        if (area == null) {
            _ui.update {
                it.copy(
                    loading = false,
                    message = "未找到管线区域，请先同步台账",
                )
            }
            return
        }
        // A failed segment query becomes an empty list, which ends in the "no usable segments"
        // message.
        val segments = runCatching { pipelineRepository.segmentsOf(area.id) }.getOrDefault(emptyList())
        val lines = buildLineOptions(segments)
        _ui.update {
            it.copy(
                loading = false,
                areaName = area.name,
                lines = lines,
                message = if (lines.isEmpty()) "该区域暂无可用管段，无法演练" else null,
            )
        }
    }

    /**
     * The key is not checked. If it matches no option, selected is null and startDrill does
     * nothing. The origin and lastChainage are left for startDrill to reset.
     */
    fun selectLine(key: String) = _ui.update {
        it.copy(
            selectedKey = key,
            phase = Phase.READY,
            progressM = 0.0,
            lateralM = 0.0,
            track = emptyList(),
            virtualPoint = null,
        )
    }

    fun startDrill() {
        val sel = _ui.value.selected ?: return
        val pose = rtkSessionEngine.state.value.pose
        // A SINGLE or INVALID fix, or no pose at all, blocks the start and shows a message
        // instead.
        if (pose == null || pose.quality !in setOf(PositionQuality.FIXED, PositionQuality.FLOAT)) {
            _ui.update { it.copy(message = "当前无固定解/浮动解，无法开始演练") }
            return
        }
        originEast = pose.eastM
        originNorth = pose.northM
        lastChainage = 0.0
        _ui.update {
            it.copy(
                phase = Phase.RUNNING,
                progressM = 0.0,
                lateralM = 0.0,
                track = sel.points.take(1),
                virtualPoint = sel.points.firstOrNull(),
                message = null,
                jumpedCount = 0,
                startedAtMs = System.currentTimeMillis(),
            )
        }
    }

    fun pause() {
        // Pausing only changes the phase. While PAUSED, onSession keeps refreshing the signal
        // fields but skips projection and progress.
        if (_ui.value.phase == Phase.RUNNING) _ui.update { it.copy(phase = Phase.PAUSED) }
    }

    fun resume() {
        if (_ui.value.phase == Phase.PAUSED) _ui.update { it.copy(phase = Phase.RUNNING) }
    }

    fun resetOrigin() {
        // Unlike startDrill, this accepts a pose of any quality. It moves the origin even when no
        // line is selected, because that return comes after the origin is set. The phase is left
        // as it is.
        val pose = rtkSessionEngine.state.value.pose ?: return
        originEast = pose.eastM
        originNorth = pose.northM
        lastChainage = 0.0
        val sel = _ui.value.selected ?: return
        _ui.update {
            it.copy(
                progressM = 0.0,
                lateralM = 0.0,
                track = sel.points.take(1),
                virtualPoint = sel.points.firstOrNull(),
                message = "已重新定位起点",
                jumpedCount = 0,
                startedAtMs = System.currentTimeMillis(),
            )
        }
    }

    /**
     * This works from any phase. A later startDrill is still allowed, since it only needs a
     * selected line.
     */
    fun endDrill() = _ui.update { it.copy(phase = Phase.FINISHED) }

    /**
     * jumpedCount and startedAtMs are kept. They are cleared only by startDrill and resetOrigin.
     */
    fun backToSelect() = _ui.update {
        it.copy(
            selectedKey = null,
            phase = Phase.SELECT,
            progressM = 0.0,
            lateralM = 0.0,
            track = emptyList(),
            virtualPoint = null,
            message = null,
        )
    }

    fun clearMessage() = _ui.update { it.copy(message = null) }

    private fun onSession(session: SessionState) {
        val pose = session.pose
        // With no pose, the quality is reported as INVALID.
        val quality = pose?.quality ?: PositionQuality.INVALID
        val signal = session.signal
        val signalText =
            when (quality) {
                PositionQuality.FIXED -> "固定解"
                PositionQuality.FLOAT -> "浮动解"
                PositionQuality.SINGLE -> "单点解"
                PositionQuality.INVALID -> "无解"
            }
        // The signal fields are refreshed on every emission, whatever the phase.
        val current =
            _ui.value.copy(
                quality = quality,
                signalText = signalText,
                satellites = signal?.satellitesUsed,
                hdop = signal?.hdop?.toDouble(),
            )
        // Outside RUNNING, or when there is no pose, only the signal fields are written.
        if (pose == null || current.phase != Phase.RUNNING) {
            _ui.value = current
            return
        }
        val sel = current.selected
        if (sel == null) {
            _ui.value = current
            return
        }
        val start = sel.points.firstOrNull() ?: Vec2(0.0, 0.0)
        val v = Vec2(pose.eastM - originEast + start.x, pose.northM - originNorth + start.y)
        // Progress is computed from the previous accepted chainage, so DrillProgress can flag a
        // sample that jumps too far from it.
        val step = DrillProgress.advance(sel.line, v, lastChainage)
        if (step.jumped) {
            // A jumped sample is counted and dropped. The progress, the track and lastChainage
            // keep their earlier values.
            _ui.value = current.copy(jumpedCount = current.jumpedCount + 1, message = "定位跳变，已忽略该次采样")
            return
        }
        lastChainage = step.chainageM
        // A point is added only once it is at least 1 m from the last stored point. For example,
        // from (0,0), a point at (0.6,0.7) is about 0.92 m away and is skipped, while (0.6,0.8) is
        // exactly 1.0 m away and is appended.
        val track =
            if (
                current.track.isEmpty() ||
                hypot(
                    v.x - current.track.last().x,
                    v.y - current.track.last().y,
                ) >= TRACK_MIN_STEP_M
            ) {
                current.track + v
            } else {
                current.track
            }
        // The drill finishes within 0.5 m of the end. On a 120 m line, a chainage of 119.5 m
        // finishes it. The phase then switches itself to FINISHED, and later samples only refresh
        // the signal.
        val finished = step.chainageM >= sel.totalM - FINISH_EPS_M
        _ui.value =
            current.copy(
                phase = if (finished) Phase.FINISHED else Phase.RUNNING,
                progressM = step.chainageM,
                lateralM = step.lateralM,
                track = track,
                virtualPoint = sel.line.pointAt(step.chainageM),
                message = if (finished) "本线路演练完成" else current.message,
            )
    }

    enum class Phase { SELECT, READY, RUNNING, PAUSED, FINISHED }

    data class UiState(
        val loading: Boolean = true,
        val areaName: String = "",
        val lines: List<LineOption> = emptyList(),
        val selectedKey: String? = null,
        val phase: Phase = Phase.SELECT,
        val quality: PositionQuality = PositionQuality.INVALID,
        val signalText: String = "无解",
        val satellites: Int? = null,
        val hdop: Double? = null,
        val progressM: Double = 0.0,
        val lateralM: Double = 0.0,
        val track: List<Vec2> = emptyList(),
        val virtualPoint: Vec2? = null,
        val message: String? = null,
        val jumpedCount: Int = 0,
        val startedAtMs: Long? = null,
    ) {
        /**
         * This is looked up by key on every access, so a stale key simply yields null.
         */
        val selected: LineOption? get() = lines.firstOrNull { it.key == selectedKey }
        /**
         * Clamped at zero, so overshooting the end never shows a negative remaining distance.
         */
        val remainingM: Double get() = ((selected?.totalM ?: 0.0) - progressM).coerceAtLeast(0.0)
        val progressText: String
            get() {
                val s = selected
                return if (s != null) {
                    "${formatDrillDistance(progressM)} / ${formatDrillDistance(s.totalM)}"
                } else {
                    "—"
                }
            }
    }

    companion object {
        const val TAG = "DRILL"

        // FINISH_EPS_M：里程距总长 0.5 m 内判定完成。
        // TRACK_MIN_STEP_M：轨迹点入队最小步长 1 m。
        private const val FINISH_EPS_M = 0.5
        private const val TRACK_MIN_STEP_M = 1.0

        /** 坐标（mm）绝对值超过此值视为绝对高斯坐标，否则为相对坐标。 */
        const val ABSOLUTE_GK_MM = 100_000_000L

        /**
         * 100,000,000 mm is 100 km. A value above this on either axis marks the point as absolute.
         */
        internal fun isAbsoluteGk(xMm: Long, yMm: Long): Boolean =
            abs(xMm) > ABSOLUTE_GK_MM || abs(yMm) > ABSOLUTE_GK_MM

        private fun firstAbsoluteGkPoint(segments: List<PipelineSegment>): Pair<Long, Long>? {
            for (segment in segments) {
                // Segments and vertices are scanned in their given order. Vertices with fewer than
                // two values are skipped.
                for (arr in segment.planPolyline) if (arr.size >= 2 && isAbsoluteGk(arr[0], arr[1])) return arr[0] to arr[1]
            }
            return null
        }

        /** 取最后一个连字符之前的前缀作线路标识。 */
        internal fun lineKeyOf(name: String): String {
            val idx = name.lastIndexOf('-')
            // The check idx > 0 keeps names with no hyphen, or only a leading one, whole. So
            // "A-12-3" becomes "A-12", and "-5" stays "-5".
            return if (idx > 0) name.substring(0, idx) else name
        }

        /**
         * 管段按 [lineKeyOf] 分组；坐标换算为站心米（原点取首个绝对高斯点，没有则取首段首点）。
         * 每组经 [SegmentChainer] 串接，取总长最长的一条折线构建 [DrillLine]；结果按总长降序。
         */
        internal fun buildLineOptions(segments: List<PipelineSegment>): List<LineOption> {
            if (segments.isEmpty()) return emptyList()
            val anchor = firstAbsoluteGkPoint(segments)
            val fallbackPair =
                segments
                    .firstOrNull()
                    ?.planPolyline
                    ?.firstOrNull()
                    ?.takeIf { it.size >= 2 }
            // The origin comes from the absolute anchor, then the first vertex of the first
            // segment, and finally (0,0).
            val originX = anchor?.first ?: fallbackPair?.getOrNull(0) ?: 0L
            val originY = anchor?.second ?: fallbackPair?.getOrNull(1) ?: 0L

            // 绝对点减原点；有绝对锚点时相对点按原值换算，否则相对点也减原点。
            fun toLocal(xMm: Long, yMm: Long): Vec2 =
                if (isAbsoluteGk(xMm, yMm)) {
                    // The values are in millimetres, so dividing by 1000 gives metres.
                    Vec2((xMm - originX) / 1000.0, (yMm - originY) / 1000.0)
                } else if (anchor != null) {
                    // When an absolute anchor exists, relative points are taken as already local
                    // and are not shifted.
                    Vec2(xMm / 1000.0, yMm / 1000.0)
                } else {
                    Vec2((xMm - originX) / 1000.0, (yMm - originY) / 1000.0)
                }

            // groupBy keeps the order in which keys first appear, but the final sort decides the
            // order of the options.
            val groups = segments.groupBy { lineKeyOf(it.name) }
            val options = ArrayList<LineOption>()
            for ((key, groupSegments) in groups) {
                val inputs =
                    groupSegments.mapNotNull { segment ->
                        val local =
                            segment.planPolyline.mapNotNull { p -> if (p.size >= 2) toLocal(p[0], p[1]) else null }
                        // A segment with fewer than two usable vertices cannot form a span and is
                        // dropped.
                        if (local.size < 2) {
                            null
                        } else {
                            SegmentChainer.ChainSegmentInput(
                                segment.name,
                                key,
                                local.map { SceneSpan3(it.x, 0.0, -it.y) },
                            )
                        }
                    }
                if (inputs.isEmpty()) continue
                // Local metres start at the origin, so no vertex may be dropped for lying near it.
                val chain =
                    SegmentChainer
                        .chain(inputs, originClusterRadiusM = 0.0)
                        .maxByOrNull { chainLength(it.points) } ?: continue
                val polyline = chain.points.map { Vec2(it.x, -it.z) }
                // If DrillLine.build returns null, the group is skipped.
                val line = DrillLine.build(polyline) ?: continue
                options.add(
                    LineOption(
                        key = key,
                        displayName = "$key 线路",
                        segmentNames = chain.memberIds,
                        points = polyline,
                        line = line,
                    ),
                )
            }
            // The longest line comes first.
            return options.sortedByDescending { it.totalM }
        }

        /** 折线在水平面（x/z）上的总长。 */
        private fun chainLength(points: List<SceneSpan3>): Double {
            var sum = 0.0
            for (i in 1 until points.size) {
                // Only x and z are summed, because the scene up axis is ignored. For example,
                // (0,0,0) to (3,0,−4) adds 5.
                sum += hypot(points[i].x - points[i - 1].x, points[i].z - points[i - 1].z)
            }
            return sum
        }
    }
}
