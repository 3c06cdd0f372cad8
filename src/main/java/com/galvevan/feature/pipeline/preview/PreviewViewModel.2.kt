/*
 * Holds the preview screen's UI state in a StateFlow seeded from display preferences, and drives a
 * camera controller that starts from a fixed default camera. On creation it begins copying the
 * controller's yaw and pitch into that state, then calls refresh(). Private fields cache key
 * points, ledger devices, inspections and lookup maps for the class's methods to share.
 */
package com.galvevan.feature.pipeline.preview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.LedgerInspectionRepository
import com.galvevan.core.domain.contract.LedgerRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.LedgerDevice
import com.galvevan.core.domain.entity.LedgerInspection
import com.galvevan.core.domain.field.KeyPoint
import com.galvevan.core.domain.field.ProximityConfig
import com.galvevan.core.domain.field.ProximityDetector
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.geo.GeoBridge
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.scene3d.AssetGeoSceneLoader
import com.galvevan.core.domain.scene3d.ElevationModel
import com.galvevan.core.domain.scene3d.SceneSpan3
import com.galvevan.core.domain.usecase.ImportPipelineExchangeUseCase
import com.galvevan.core.gl.PreviewCameraController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Ledger, elevation and geo-scene sources are nullable and default to null, so the view model can
 * be built without them; display preferences default to an in-memory store.
 */
class PreviewViewModel(
    private val areaRepository: AreaRepository,
    private val pipelineRepository: PipelineRepository,
    private val importUseCase: ImportPipelineExchangeUseCase,
    private val demoAssetReader: suspend () -> String,
    private val ledgerRepository: LedgerRepository? = null,
    private val ledgerInspectionRepository: LedgerInspectionRepository? = null,
    private val elevationAssetReader: (suspend () -> String)? = null,
    private val geoSceneLoader: AssetGeoSceneLoader? = null,
    private val geoBridge: GeoBridge = DefaultGeoBridge(),
    // 用户显示设置的持久化抽象。
    private val displayPreferences: PreviewDisplayPreferences =
        InMemoryPreviewDisplayPreferences(),
) : ViewModel() {

        companion object {
                private const val BASEMAP_DIAG_TAG = "BasemapDiag"
                private const val PICK_DIAG_TAG = "PICK_DIAG"
                const val BADGE = "预览模式（无定位）"

        internal const val POSITION_NOTE = "无 RTK 定位：以视角中心判定关键点"
        /**
         * Tap hit tolerance in screen pixels; the fallback tolerance is wider, 96 px against 72
         * px.
         */
        internal const val TAP_TOLERANCE_PX = 72.0
        internal const val TAP_FALLBACK_TOLERANCE_PX = 96.0
        private const val INSPECTION_CANDIDATE_LIMIT = 100_000
        /**
         * Camera distance bounds are in metres and pitch bounds in degrees; the default camera's
         * 100 m distance and 35° pitch both lie inside them.
         */
        private const val MIN_DISTANCE_M = 2.0
        private const val MAX_DISTANCE_M = 20_000.0
        private const val MIN_PITCH_DEG = 5.0
        private const val MAX_PITCH_DEG = 85.0
        /**
         * Looks at the scene origin from 100 m away, with yaw 315°, pitch 35° and a 45° vertical
         * field of view.
         */
        private val DEFAULT_CAMERA = PreviewCamera(
            target = SceneSpan3(0.0, 0.0, 0.0),
            distance = 100.0,
            yawDeg = 315.0,
            pitchDeg = 35.0,
            fovYDeg = 45.0
        )
    }

    private var elevationLoaded = false
    private var elevationModel: ElevationModel? = null
    private var viewportKnown = false

    /**
     * Preferences are read once, when the view model is constructed.
     */
    private val _state = MutableStateFlow(
        UiState(
            displaySettings = displayPreferences.load(),
            pipeRenderMode = displayPreferences.loadPipeRenderMode(),
        )
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val controller = PreviewCameraController(DEFAULT_CAMERA)
    private var viewportAspect = 1.0
    private val proximity = ProximityDetector(ProximityConfig())
    private var keyPoints: List<KeyPoint> = emptyList()
    private var ledgerDevices: List<LedgerDevice> = emptyList()
    private var ledgerInspections: List<LedgerInspection> = emptyList()
    private var circuitByLedger: Map<String, String> = emptyMap()
    private var lineColorByKey: Map<String, Int> = emptyMap()

    /**
     * Property initializers and init blocks run in declaration order, so _state and controller
     * already exist when this block uses them.
     */
    init {
        // 跟随相机变化同步界面状态。
        viewModelScope.launch {
            // Runs in viewModelScope until the view model is cleared; each emitted camera replaces
            // only yaw and pitch, leaving every other state field unchanged.
            controller.current.collect { camera ->
                _state.update { it.copy(yawDeg = camera.yawDeg, pitchDeg = camera.pitchDeg) }
            }
        }
        refresh()
    }

    /**
     * Declared after init, so it receives its empty map only after the init block has finished.
     */
    private var segmentEndpointNames: Map<String, Pair<String, String>> = emptyMap()
}
