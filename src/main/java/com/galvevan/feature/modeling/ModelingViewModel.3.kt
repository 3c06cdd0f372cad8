/*
 * Drives a segment-correction screen by publishing everything through one UiState flow. Selecting
 * a segment loads it, builds a ModelingDraft from its plan polyline, and gathers its junctions and
 * change records. The viewport keeps a base transform fitted to the draft and the canvas, with
 * zoom and pan layered on top by onPan and onZoom and combined in effectiveTransform. refit needs
 * both a draft and a positive canvas size, so it runs again when whichever arrives second appears.
 * Returning to the chooser cancels the walk and sampling jobs before clearing the segment fields.
 */
package com.galvevan.feature.modeling

import androidx.lifecycle.ViewModel
import com.galvevan.core.ar.api.ArRuntime
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.ChangeLogRepository
import com.galvevan.core.domain.contract.JunctionRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.modeling.ModelingDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * When arRuntime is null, overlay clearing is skipped; changeLimit caps how many change rows are
 * kept per segment.
 */
class ModelingViewModel(
    private val pipelineRepository: PipelineRepository,
    private val junctionRepository: JunctionRepository,
    private val changeLogRepository: ChangeLogRepository,
    private val arRuntime: ArRuntime? = null,
    private val changeLimit: Int,
    private val scope: CoroutineScope? = null,
) : ViewModel() {

    /**
     * Both sizes stay 0.0 until onViewportChanged reports positive dimensions, and refit does
     * nothing while either is zero.
     */
    private var canvasHeight = 0.0
    private var canvasWidth = 0.0

    /**
     * Every change goes through update, which replaces the whole UiState atomically, so fields not
     * named in a copy keep their values.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Points of the current walk trail. */
    private val _walkTrail = MutableStateFlow<List<PlanPoint>>(emptyList())
    /**
     * Cleared together with the published trail when returning to the chooser.
     */
    private val walkPoints = mutableListOf<PlanPoint>()

    /**
     * Cancelled and set to null on return, so a running walk or sampling job stops before the
     * segment fields are cleared.
     */
    private var walkJob: Job? = null
    private var samplingJob: Job? = null

    /** Opens a draft for the chosen segment. */
    fun selectSegment(segmentId: String) {
        workScope.launch {
            // A thrown exception and a null result both produce the same not-found error, and the
            // rest of the state is left unchanged.
            val segment = runCatching { pipelineRepository.segmentById(segmentId) }.getOrNull()
            if (segment == null) {
                _state.update { it.copy(error = "未找到管段 $segmentId") }
                return@launch
            }
            // A Failure ends the selection here, reporting the reason's detail, or its code when
            // the detail is null.
            val draft = when (val created = ModelingDraft.of(segment.id, ModelingLogic.rowsToPoints(segment.planPolyline))) {
                is Outcome.Ok -> created.value
                is Outcome.Failure -> {
                    _state.update { it.copy(error = "无法发起纠偏：${created.reason.detail ?: created.reason.code}") }
                    return@launch
                }
            }
            // These load only after the draft succeeds, and their failures yield empty lists
            // rather than an error.
            val junctions = loadJunctions(segment)
            val changes = loadChanges(segment.id)
            // Nodes carry over from the previous state and are not reloaded.
            val nodes = _state.value.nodes
            val attributes = buildAttributeForm(segment, nodes)
            _walkTrail.value = emptyList()
            arRuntime?.clearOverlay()
            _state.update {
                // Resets the view to zoom 1 with no pan and a null baseTransform, so refit
                // computes a fresh fit. It also drops selection, sampling and measurement fields
                // left from any earlier segment.
                it.copy(
                    segmentId = segment.id, segmentName = segment.name, segment = segment,
                    draft = draft, junctions = junctions, changes = changes, nodes = nodes,
                    attributes = attributes, attributeInitial = null,
                    zoom = 1.0, panX = 0.0, panY = 0.0, baseTransform = null,
                    selection = emptyList(), canReturnToSegment = false,
                    installation = null, sampledBase = null, distanceToLastM = null, walkPoints = emptyList(),
                    samplingAction = SamplingAction.RESET, addCoordinateInput = null, measuring = false,
                    addTarget = AddTarget.INTERIOR, syncing = false, syncDone = false, sampling = false,
                    attachedRecord = null,
                    error = null,
                )
            }
            // refit reads the draft from state, so it must run after the update above.
            refit()
            refreshScene(fit = true)
        }
    }

    private suspend fun loadJunctions(segment: PipelineSegment): List<SegmentJunction> =
        runCatching {
            // Loads every junction in the segment's area and keeps only those whose host is this
            // segment.
            junctionRepository.listOfArea(segment.areaId).filter { it.hostSegmentId == segment.id }
        }.getOrDefault(emptyList())

    /** The geometry change records of [segmentId], capped at [changeLimit], as display rows. */
    private suspend fun loadChanges(segmentId: String): List<ChangeRow> =
        runCatching { changeLogRepository.changesOf(segmentId) }
            .getOrDefault(emptyList())
            .take(changeLimit)
            .map { record -> record.toRow() }

    /** Back to the segment chooser. */
    fun returnToSegmentChooser() {
        samplingJob?.cancel(); samplingJob = null
        walkJob?.cancel(); walkJob = null; walkPoints.clear(); _walkTrail.value = emptyList()
        arRuntime?.clearOverlay()
        _state.update {
            it.copy(
                segmentId = null, segmentName = "", segment = null, draft = null, junctions = emptyList(),
                changes = emptyList(), attributes = null, attributeInitial = null,
                selection = emptyList(), canReturnToSegment = false,
                nodePicker = null, layers = emptyList(),
                samplingAction = SamplingAction.RESET, addCoordinateInput = null,
                measuring = false, addTarget = AddTarget.INTERIOR, syncing = false, syncDone = false, sampling = false,
                installation = null, sampledBase = null, distanceToLastM = null, attachedRecord = null,
                walkPoints = emptyList(),
                error = "请选择要纠偏的管段",
            )
        }
    }

    fun discardDraft() {
        // With no draft, nothing happens and the screen stays on the segment. Otherwise the
        // discarded draft is set only briefly, since returnToSegmentChooser then clears it.
        val draft = _state.value.draft ?: return
        _state.update { it.copy(draft = draft.discard()) }
        returnToSegmentChooser()
    }

    fun onViewportChanged(width: Int, height: Int) {
        // Zero or negative sizes are ignored, so the last valid canvas size is kept.
        if (width > 0 && height > 0) {
            canvasWidth = width.toDouble()
            canvasHeight = height.toDouble()
            // Refits only when no fit exists yet, so a later resize keeps the current fit until
            // fitAll runs.
            if (_state.value.baseTransform == null) {
                refit()
            }
        }
    }

    fun fitAll() {
        _state.update { it.copy(zoom = 1.0, panX = 0.0, panY = 0.0) }
        refit()
    }

    /** Fits the base transform to the draft geometry plus the topology points. */
    private fun refit() {
        val draft = _state.value.draft ?: return
        if (canvasWidth <= 0.0 || canvasHeight <= 0.0) {
            return
        }
        // The fit covers the draft geometry plus topologyPointsMm(), so both stay in view.
        val transform = PlanViewTransform.fit(draft.geometry + topologyPointsMm(), canvasWidth, canvasHeight)
        _state.update { it.copy(baseTransform = transform) }
    }

    fun onPan(dxPx: Double, dyPx: Double) {
        _state.update { it.copy(panX = it.panX + dxPx, panY = it.panY + dyPx) }
    }

    fun onZoom(factor: Double, focalX: Double, focalY: Double) {
        // Rejects zero, negative, infinite and NaN factors.
        if (factor <= 0.0 || factor.isInfinite() || factor.isNaN()) {
            return
        }
        val current = _state.value
        val base = current.baseTransform ?: return
        // The zoom is clamped to 0.2–40, so zoom 30 with factor 2 becomes 40, giving a ratio of
        // 4/3 rather than 2.
        val zoom = (current.zoom * factor).coerceIn(0.2, 40.0)
        val ratio = zoom / current.zoom
        // Keep the focal point fixed on screen while zooming.
        val panX = focalX - base.offsetX - (focalX - base.offsetX - current.panX) * ratio
        val panY = focalY - base.offsetY - (focalY - base.offsetY - current.panY) * ratio
        _state.update { it.copy(zoom = zoom, panX = panX, panY = panY) }
    }

    /** The live viewport transform: the base transform with zoom and pan applied. */
    fun effectiveTransform(): PlanViewTransform? {
        val current = _state.value
        val base = current.baseTransform ?: return null
        // Screen x = base.scale·zoom·x + base.offsetX + panX, and likewise for y.
        return PlanViewTransform(
            base.scale * current.zoom,
            base.offsetX + current.panX,
            base.offsetY + current.panY,
        )
    }
}
