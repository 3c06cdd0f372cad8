/*
 * Backs a pipeline-segment modeling screen by keeping one immutable UiState in a StateFlow, which
 * every change replaces through copy. In the AR flow, the first ground hit only fixes the
 * alignment. Later hits are converted into plan coordinates relative to the draft's start point
 * and passed to ModelingArEdit.applyTap. The outcome is merged into the state, and
 * refreshArOverlay then pushes the recomputed overlay to the runtime. Read-only helpers build RTK
 * signal and channel text, and turn geometry change records into labelled rows with formatted
 * times.
 */
package com.galvevan.feature.modeling

import androidx.lifecycle.ViewModel
import com.galvevan.core.ar.api.ArRuntime
import com.galvevan.core.ar.api.OverlayItem
import com.galvevan.core.ar.api.OverlayKind
import com.galvevan.core.ar.api.PlacementEvent
import com.galvevan.core.common.math.Vec3
import com.galvevan.core.device.RtkChannelState
import com.galvevan.core.device.RtkSessionEngine
import com.galvevan.core.device.SessionState
import com.galvevan.core.domain.drift.PositionQuality
import com.galvevan.core.domain.entity.GeometryChangeRecord
import com.galvevan.core.domain.entity.GeometryOperation
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.field.FixTier
import com.galvevan.core.domain.field.SignalQuality
import com.galvevan.core.domain.field.SignalSnapshot
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.modeling.ArEditMode
import com.galvevan.core.domain.modeling.ArPlacement
import com.galvevan.core.domain.modeling.ArTapOutcome
import com.galvevan.core.domain.modeling.ControlPointConfig
import com.galvevan.core.domain.modeling.ModelingArEdit
import com.galvevan.core.domain.modeling.ModelingDraft
import com.galvevan.core.domain.modeling.ModelingNudge
import com.galvevan.core.domain.modeling.ValidationIssue
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.render.TopologyViewData
import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneSpan3
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the single mutable state holder. Observers only see the read-only state flow, so all writes
 * go through the methods here.
 */
class ModelingViewModel(
    init: Init = Init(),
) : ViewModel() {

    /**
     * ViewModel 依赖：AR 运行时与 RTK 会话引擎均可为空（为空即视为不可用）。
     */
    data class Init(
        val arRuntime: ArRuntime? = null,
        /** RTK 会话引擎。 */
        val rtkSessionEngine: RtkSessionEngine? = null,
    )

    /**
     * Every field has a default, so the initial UiState() stands for an empty, unloaded screen.
     * Updates replace the whole value via copy, which keeps related fields such as draft, issues
     * and draftSaved consistent within one update.
     */
    data class UiState(
        val loading: Boolean = false,
        val segments: List<SegmentOption> = emptyList(),
        val filter: String = "",
        val segmentId: String? = null,
        val segmentName: String? = null,
        val segment: PipelineSegment? = null,
        val draft: ModelingDraft? = null,
        val junctions: List<SegmentJunction> = emptyList(),
        /** 端点管井信息。 */
        val nodes: List<PipelineNode> = emptyList(),
        val attribute: AttributeFormState? = null,
        val selectedIndex: Int? = null,
        /** 当前编辑方式；默认顶点编辑。 */
        val mode: ModelingMode = ModelingMode.VERTEX,
        /** 画布视图模式：平面视图 / 场景视图（3D）。 */
        val viewMode: ModelingViewMode = ModelingViewMode.PLAN,
        /** 右侧面板当前 tab。 */
        val tab: ModelingTab = ModelingTab.EDIT,
        /** 底图平面变换（null = 不铺底图）。 */
        val baseTransform: PlanViewTransform? = null,
        /** 平面 viewport 相机：zoom / pan。 */
        val zoom: Double = 1.0,
        val panX: Double = 0.0,
        val panY: Double = 0.0,
        val issues: List<ValidationIssue> = emptyList(),
        val validationRun: Boolean = false,
        val changes: List<ChangeRow> = emptyList(),
        /** 当前待采样的端点。 */
        val sampling: Endpoint? = null,
        /** 待执行采样动作。 */
        val samplingAction: SamplingAction? = null,
        /** 采样快照（未采样前为 null）。 */
        val sampled: EndpointSample? = null,
        /** 是否处于「拟合新顶点」选点模式。 */
        val addVertexArmed: Boolean = false,
        /** 拟合目标模式：折点（默认）/ 端点。 */
        val addTarget: AddTarget = AddTarget.VERTEX,
        /** 草稿是否已持久化。 */
        val draftSaved: Boolean = false,
        /** 端点是否经过手动编辑。 */
        val manualEndpointEdit: Boolean = false,
        /** 是否处于步行模式。 */
        val walking: Boolean = false,
        /** 控制点门限配置（null = 沿用默认）。 */
        val controlConfig: ControlPointConfig? = null,
        /** 自动拟合容差（米）。 */
        val fitToleranceM: Double = 0.03,
        /** 场景视图的 3D items。 */
        val sceneItems: List<SceneItem>? = null,
        /** 场景视图包围盒；null = 空场景。 */
        val sceneBounds: SceneBounds? = null,
        /** 场景视图地理锚点。 */
        val sceneGeoOrigin: GeoOrigin? = null,
        /** 拓扑视图数据。 */
        val topology: TopologyViewData? = null,
        /** 拓扑视图换算原点（mm）。 */
        val topologyOriginMm: PlanPoint? = null,
        /** 场景视图相机状态。 */
        val sceneCamera: PreviewCamera = DEFAULT_SCENE_CAMERA,
        /** RTK 会话快照。 */
        val session: SessionState? = null,
        /** AR 运行时是否可用。 */
        val arAvailable: Boolean = false,
        /** AR 会话是否已启动。 */
        val arSessionStarted: Boolean = false,
        /** AR 对齐变换（平面 ↔ 世界）；null = 未对齐。 */
        val arPlacement: ArPlacement? = null,
        /** AR 编辑模式（选中 / 移动 / 新增）。 */
        val arEditMode: ArEditMode = ArEditMode.SELECT,
        /** AR 覆盖物（随草稿/选中变更重算）。 */
        val arOverlayItems: List<SceneItem> = emptyList(),
        /** 当前区域名；null = 未加载。 */
        val areaName: String? = null,
        /** 分支模式状态；null = 普通编辑。 */
        val branch: BranchState? = null,
        /** 待确认的连接预选。 */
        val pendingConnect: PendingConnect? = null,
        val message: String? = null,
    )

    /**
     * A null runtime makes refreshArOverlay return before touching state or overlay, so
     * arOverlayItems keeps whatever value it last had.
     */
    private val arRuntime: ArRuntime? = init.arRuntime

    /**
     * Only checked for presence, in channelNote: a null engine produces the "not connected" note
     * even when a session is passed in.
     */
    private val rtkSessionEngine: RtkSessionEngine? = init.rtkSessionEngine

    /**
     * update performs an atomic read-modify-write of the whole UiState.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /** 首次命中建立 AR 对齐；已对齐后按当前 AR 编辑模式处理点按。 */
    private fun onArPlacement(event: PlacementEvent) {
        when (event) {
            PlacementEvent.NoHit ->
                _state.update { it.copy(message = "AR：未命中地面，请对准地面点按") }
            is PlacementEvent.Placed -> {
                // Without a draft there is nothing to align or edit, so a hit is dropped silently
                // and no message is set.
                val draft = _state.value.draft ?: return
                // The pose position is widened from float to double so it matches the scene and
                // plan math used by ModelingArEdit.
                val span = SceneSpan3(
                    event.pose.position.x.toDouble(),
                    event.pose.position.y.toDouble(),
                    event.pose.position.z.toDouble(),
                )
                val arPlacement = _state.value.arPlacement
                // The first hit after alignment is cleared only sets the alignment and never
                // edits. Its position becomes the placement origin, with 0.0 passed as the fourth
                // argument, so a user's first tap cannot move or add a point.
                if (arPlacement == null) {
                    _state.update {
                        it.copy(
                            arPlacement = ArPlacement(span.x, span.y, span.z, 0.0),
                            message = "AR 对齐已建立：可「选中/移动/新增」控制点",
                        )
                    }
                    // Draws the overlay right away so the user sees the draft anchored at the
                    // tapped spot.
                    refreshArOverlay()
                    return
                }
                // Maps the world hit back into the draft's plan space, using the draft's start
                // point together with the stored alignment.
                val point = ModelingArEdit.arToPlan(span, draft.startPoint(), arPlacement)
                val outcome = ModelingArEdit.applyTap(
                    _state.value.arEditMode,
                    draft,
                    point,
                    _state.value.selectedIndex,
                )
                // Select changes only the selection. Moved and Added replace the draft and
                // invalidate validation and the saved flag. Ignored and Rejected change only the
                // message.
                when (outcome) {
                    ArTapOutcome.Ignored ->
                        _state.update { it.copy(message = "AR：草稿几何不足，无法编辑") }
                    is ArTapOutcome.Select -> {
                        _state.update {
                            it.copy(
                                selectedIndex = outcome.index,
                                message = "AR：已选中控制点 #" + outcome.index,
                            )
                        }
                        refreshArOverlay()
                    }
                    is ArTapOutcome.Moved -> {
                        // Checked against the draft as it was before the move. The flag is then
                        // OR-ed in, so once an endpoint is moved manualEndpointEdit stays true
                        // until something else resets it.
                        val endpoint = ModelingNudge.isEndpoint(outcome.index, draft.pointCount)
                        _state.update {
                            // Clearing issues and resetting validationRun stops results computed
                            // for the old geometry from being shown for the new one. draftSaved is
                            // set to false because the geometry has changed since the last save.
                            it.copy(
                                draft = outcome.draft,
                                selectedIndex = outcome.index,
                                issues = emptyList(),
                                validationRun = false,
                                draftSaved = false,
                                manualEndpointEdit = it.manualEndpointEdit || endpoint,
                                message = "AR：已移动控制点 #" + outcome.index,
                            )
                        }
                        refreshArOverlay()
                    }
                    is ArTapOutcome.Added -> {
                        // Unlike a move, an added point does not set manualEndpointEdit, even when
                        // outcome.index is at an end of the draft.
                        _state.update {
                            it.copy(
                                draft = outcome.draft,
                                selectedIndex = outcome.index,
                                issues = emptyList(),
                                validationRun = false,
                                draftSaved = false,
                                message = "AR：已新增控制点 #" + outcome.index,
                            )
                        }
                        refreshArOverlay()
                    }
                    is ArTapOutcome.Rejected ->
                        _state.update { it.copy(message = "AR：" + outcome.message) }
                }
            }
        }
    }

    /** 按草稿与对齐重算 AR 覆盖物；任一缺失则清空覆盖物。 */
    private fun refreshArOverlay() {
        // Both the draft and the alignment are needed to place tubes and markers in world space.
        // If either is missing, both the stored items and the runtime overlay are cleared, so they
        // stay in step.
        val arRuntime = arRuntime ?: return
        val draft = _state.value.draft
        val arPlacement = _state.value.arPlacement
        if (draft != null && arPlacement != null) {
            // The selected index is passed in so the overlay can show the current selection.
            // Burial depth is null when no segment is loaded.
            val items = ModelingArEdit.buildOverlay(
                draft.geometry,
                draft.startPoint(),
                arPlacement,
                _state.value.junctions,
                _state.value.segment?.burialDepthMm?.toLong(),
                _state.value.selectedIndex,
            )
            _state.update { it.copy(arOverlayItems = items) }
            // The state keeps the SceneItem list, while the runtime receives converted
            // OverlayItems. The second argument is always an empty list here.
            arRuntime.setOverlay(items.map { toOverlayItem(it) }, emptyList())
            return
        }
        _state.update { it.copy(arOverlayItems = emptyList()) }
        arRuntime.clearOverlay()
    }

    private fun toOverlayItem(item: SceneItem): OverlayItem {
        // The mapping is exhaustive. BOX and SPHERE both become MARKER, so the AR view does not
        // tell them apart.
        val kind = when (item.kind) {
            SceneKind.TUBE -> OverlayKind.TUBE
            SceneKind.PIN -> OverlayKind.PIN
            SceneKind.BOX, SceneKind.SPHERE -> OverlayKind.MARKER
        }
        // Coordinates and radius are narrowed from double to float for the AR API. Values far from
        // the origin lose precision in this step.
        return OverlayItem(
            item.id,
            kind,
            item.points.map { Vec3(it.x.toFloat(), it.y.toFloat(), it.z.toFloat()) },
            item.radiusM.toFloat(),
            item.colorArgb,
        )
    }

    /**
     * Clears the one-shot message so the same text is not shown again after the UI has displayed
     * it.
     */
    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    /** 信号读数文本。 */
    fun signalText(): String {
        // Falls back in stages: no session gives the waiting text, and a session without a signal
        // describes SignalQuality.EMPTY. A missing pose is treated as PositionQuality.INVALID when
        // choosing the fix tier.
        val s = _state.value.session ?: return "等待 RTK"
        val signal = s.signal ?: return SignalQuality.describe(SignalQuality.EMPTY)
        val tier = FixTier.of(s.pose?.quality ?: PositionQuality.INVALID)
        return SignalQuality.describe(
            SignalSnapshot(
                tier = tier,
                satellites = signal.satellitesUsed,
                hdop = signal.hdop?.toDouble(),
                baselineM = signal.baselineM?.toDouble(),
                maxCn0 = signal.maxCn0?.toDouble(),
            )
        )
    }

    /** RTK 通道说明文本；未传会话时取当前状态中的会话。 */
    fun channelNote(session: SessionState?): String {
        // The order of checks matters. Absence of the engine is reported before anything about the
        // session, and a session that exists but is not running is reported before its channel
        // state.
        if (rtkSessionEngine == null) return "RTK 会话未接入"
        val s = session ?: _state.value.session
        if (s == null || !s.running) return "等待 RTK：会话未启动"
        // For NOT_CONFIGURED and FAILED, the channel's own detail text replaces the default
        // wording when one is present.
        return when (s.channel.state) {
            RtkChannelState.NOT_CONFIGURED ->
                "等待 RTK：${s.channel.detail ?: "未配置真实通道"}"
            RtkChannelState.IDLE -> "等待 RTK：通道已配置待启动"
            RtkChannelState.CONNECTING -> "等待 RTK：通道连接中"
            RtkChannelState.CONNECTED -> "RTK 通道已连接"
            RtkChannelState.FAILED ->
                "等待 RTK：${s.channel.detail ?: "通道失败"}"
        }
    }

    /**
     * Turns a persisted change record into a display row, replacing the operation enum with a
     * label and the epoch millis with a formatted time.
     */
    private fun GeometryChangeRecord.toRow() = ChangeRow(
        id,
        operationLabel(operation),
        operator,
        formatTime(appliedAt),
        rtkTier,
    )

    /**
     * An exhaustive when, so adding a GeometryOperation value will not compile until it is given a
     * label here.
     */
    private fun operationLabel(op: GeometryOperation): String = when (op) {
        GeometryOperation.CREATE_SEGMENT -> "新建段"
        GeometryOperation.RESURVEY_ENDPOINT -> "端点重定位"
        GeometryOperation.INSERT_VERTEX -> "插入顶点"
        GeometryOperation.DELETE_VERTEX -> "删除顶点"
        GeometryOperation.SET_GEOMETRY -> "整段替换"
        GeometryOperation.ADD_JUNCTION -> "新增挂接点"
        GeometryOperation.REMOVE_JUNCTION -> "移除挂接点"
        GeometryOperation.SET_ATTRIBUTES -> "属性编辑"
        GeometryOperation.SET_SEGMENT_ENDPOINTS -> "起终管点关联"
    }

    /**
     * Always formats in a fixed +08:00 offset, whatever the device time zone. For example, epochMs
     * = 0 gives "1970-01-01 08:00". A new formatter is built on each call, so no SimpleDateFormat
     * instance is shared between calls.
     */
    private fun formatTime(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT+08:00") }.format(Date(epochMs))

    companion object {
        // The starting 3D camera, and UiState's default sceneCamera. It targets the scene origin
        // and takes its yaw and pitch from SceneViewState's initial constants.
        val DEFAULT_SCENE_CAMERA = PreviewCamera(
            targetX = 0.0, targetY = 0.0, targetZ = 0.0,
            yaw = SceneViewState.INITIAL_YAW,
            pitch = SceneViewState.INITIAL_PITCH,
            zoom = 0.6,
        )
    }
}
