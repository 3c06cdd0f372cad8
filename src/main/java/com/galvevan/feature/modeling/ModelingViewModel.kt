/*
 * Holds the state for a field modeling screen and exposes it as read-only state flows for the UI.
 * On construction it subscribes to the optional RTK session engine, the scene camera controller
 * and the optional AR runtime's placement events. Each subscription passes its emissions to a
 * handler object that receives this view model. It then loads segments and the scene base. The
 * mutable UI state, walk points, job handles, canvas size and scene items are shared among those
 * handlers and the view model's own methods.
 */
package com.galvevan.feature.modeling

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.core.ar.api.ArRuntime
import com.galvevan.core.device.RtkSessionEngine
import com.galvevan.core.domain.calibration.CalibrationApplier
import com.galvevan.core.domain.calibration.CalibrationRecord
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.ChangeLogRepository
import com.galvevan.core.domain.contract.JunctionRepository
import com.galvevan.core.domain.contract.LedgerRepository
import com.galvevan.core.domain.contract.PassThroughTransactionRunner
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.contract.TransactionRunner
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.geo.GeoBridge
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneSpan3
import com.galvevan.core.gl.PreviewCameraController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

class ModelingViewModel(
    private val areaRepository: AreaRepository,
    private val pipelineRepository: PipelineRepository,
    private val junctionRepository: JunctionRepository,
    /** 修改记录仓库 */
    private val changeLogRepository: ChangeLogRepository,
    /** 事务边界；默认 pass-through。 */
    private val transactionRunner: TransactionRunner = PassThroughTransactionRunner,
    /** 可选注入；非空时订阅其会话状态。默认 null。 */
    private val rtkSessionEngine: RtkSessionEngine? = null,
    /** 待建模的初始管段 id */
    private val initialSegmentId: String? = null,
    /** 同上：初始管段展示名 */
    private val initialSegmentName: String? = null,
    /** 几何桥接，可注入替换（默认 DefaultGeoBridge） */
    private val geoBridge: GeoBridge = DefaultGeoBridge(),
    /** 台账仓库；默认 null */
    private val ledgerRepository: LedgerRepository? = null,
    /** 地理资产文本读取（挂起）；默认 null */
    private val geoAssetReader: (suspend () -> String)? = null,
    /** 标高资产文本读取（挂起）；默认 null */
    private val elevationAssetReader: (suspend () -> String)? = null,
    /** AR 运行时；null 时不订阅放置事件 */
    private val arRuntime: ArRuntime? = null,
    /** 现场校准记录；用于构造 calibrationApplier */
    calibrationRecord: CalibrationRecord? = null,
    /** 注入时钟；默认墙钟 */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** id 生成器；默认随机 UUID */
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
    /** 修改记录上限，默认 50 */
    private val changeLimit: Int = 50,
    /** 协程作用域注入；null 时用 viewModelScope */
    private val scope: CoroutineScope? = null,
) : ViewModel() {

    // This is a getter, so it is read again on every access. An injected scope always takes
    // precedence over viewModelScope, which lets callers control when all launched work ends.
    private val workScope: CoroutineScope get() = scope ?: viewModelScope

    // The applier is built once at construction, and the record is passed through even when it is
    // null.
    private val calibrationApplier = CalibrationApplier(calibrationRecord)

    // This is the single mutable source of UI state; outside code sees it only through the
    // read-only state flow.
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // The published trail is kept apart from the mutable walkPoints buffer, so collectors only
    // ever receive list values.
    private val _walkTrail = MutableStateFlow<List<PlanPoint>>(emptyList())
    val walkTrail: StateFlow<List<PlanPoint>> = _walkTrail.asStateFlow()
    private val walkPoints = mutableListOf<PlanPoint>()
    /** 采样协程 */
    private var samplingJob: Job? = null
    /** 行走定位协程 */
    private var walkJob: Job? = null

    /** 场景地理原点 */
    private var sceneGeoOrigin: GeoOrigin? = null

    /** 场景相机控制器；其 current 为相机状态流 */
    private val sceneController = PreviewCameraController(DEFAULT_SCENE_CAMERA)
    // Canvas width and height start at zero until they are assigned.
    private var canvasWidth = 0.0
    private var canvasHeight = 0.0
    /** 场景宽高比；默认 1.0 */
    private var sceneAspect = 1.0
    /** 场景基底项，初始为空 */
    private var baseSceneItems: List<SceneItem> = emptyList()

    // The flow subscriptions are launched before the two loads at the end, so loaded results can
    // already reach the collectors.
    init {
        // 注入 RTK 引擎时订阅其会话状态
        if (rtkSessionEngine != null) {
            workScope.launch {
                // Collection lasts until workScope is cancelled, because a state flow never
                // completes on its own.
                rtkSessionEngine.state.collect(RtkStateHandler(this@ModelingViewModel))
            }
        }
        // 订阅场景相机状态
        workScope.launch {
            sceneController.current.collect(SceneCameraHandler(this@ModelingViewModel))
        }
        // 注入 AR 运行时：先置状态标记，再订阅放置事件
        if (arRuntime != null) {
            // The flag is set synchronously, before collection starts, so the first state the UI
            // reads already shows it whenever an AR runtime is injected.
            _state.update { it.copy(arReinstallNoticeVisible = true) }
            workScope.launch {
                arRuntime.placementEvents.collect(PlacementEventHandler(this@ModelingViewModel))
            }
        }
        // Loading comes last in init, after all subscriptions have been set up.
        loadSegments()
        loadSceneBase()
    }

    companion object {
        /**
         * The default view looks at the origin from 100 units away, with a 315° yaw, a 35°
         * downward pitch and a 45° vertical field of view.
         */
        val DEFAULT_SCENE_CAMERA = PreviewCamera(
            target = SceneSpan3(0.0, 0.0, 0.0),
            distance = 100.0,
            yawDeg = 315.0,
            pitchDeg = 35.0,
            fovYDeg = 45.0,
        )
        /**
         * The zoom limits span a 200-fold range, from 0.2 up to 40.0.
         */
        const val MIN_ZOOM = 0.2
        const val MAX_ZOOM = 40.0

        /** 采样间隔与采样窗口（毫秒） */
        const val SAMPLE_INTERVAL_MS = 50L
        /**
         * A 400 ms window at one sample every 50 ms holds at most 8 samples.
         */
        const val SAMPLE_WINDOW_MS = 400L
        /** 手动点的 tier 标记 */
        const val MANUAL_RTK_TIER = "MANUAL"
        /**
         * This is the fixed screen title text.
         */
        const val TITLE = "现场纠偏"
        /** 场景诊断 tag */
        private const val SCENE_DIAG_TAG = "ModelingScene"
        /** 默认分支短段长度（毫米） */
        const val DEFAULT_BRANCH_STUB_MM = 1000L
        /** 顶点 id 前缀 */
        const val VERTEX_ID_PREFIX = "v"
    }
}
