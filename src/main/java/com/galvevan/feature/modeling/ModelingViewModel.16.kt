/*
 * Declares a ViewModel that holds one private nullable geo origin and nests UiState, an immutable
 * data class whose defaults describe the screen before anything loads: loading is true, lists are
 * empty, no segment, draft or selection is set, mode is EDIT, view is PLAN, tab is GEOMETRY, and
 * every AR flag is false. Because UiState is a data class, a new state comes from copy, so any
 * field a copy does not name keeps its previous value.
 */
package com.galvevan.feature.modeling

import androidx.lifecycle.ViewModel
import com.galvevan.core.device.SessionState
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.modeling.ArEditMode
import com.galvevan.core.domain.modeling.ArPlacement
import com.galvevan.core.domain.modeling.ControlPointConfig
import com.galvevan.core.domain.modeling.ModelingDraft
import com.galvevan.core.domain.modeling.ValidationIssue
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.render.TopologyViewData
import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneItem

/**
 * Drives the Modeling screen: builds and edits a [ModelingDraft] and shows it in 2D, 3D and AR.
 */
class ModelingViewModel : ViewModel() {

    /**
     * Private and null at start; UiState has a public field with the same name and type, but the
     * two are separate, so assigning one leaves the other unchanged.
     */
    private var sceneGeoOrigin: GeoOrigin? = null

    /**
     * Null in the nullable fields means no value is set, and the empty filter string is the
     * default. For example, copy(zoom = 2.0) on a default state keeps panX and panY at 0.0,
     * baseTransform at null and fitToleranceM at 0.02. Two states with equal fields compare as
     * equal.
     */
    data class UiState(
        val loading: Boolean = true,
        val segments: List<SegmentOption> = emptyList(),
        val filter: String = "",
        val segmentId: String? = null,
        val segmentName: String = "",
        val segment: PipelineSegment? = null,
        val draft: ModelingDraft? = null,
        val junctions: List<SegmentJunction> = emptyList(),
        val nodes: List<PipelineNode> = emptyList(),
        val attribute: AttributeFormState? = null,  // form for the selected element
        val selectedIndex: Int? = null,
        val mode: ModelingMode = ModelingMode.EDIT,
        val viewMode: ModelingViewMode = ModelingViewMode.PLAN,
        val tab: ModelingTab = ModelingTab.GEOMETRY,
        val baseTransform: PlanViewTransform? = null,
        val zoom: Double = 1.0,
        val panX: Double = 0.0,
        val panY: Double = 0.0,
        val issues: List<ValidationIssue> = emptyList(),
        val validationRun: Boolean = false,
        val changes: List<ChangeRow> = emptyList(),
        val sampling: Endpoint? = null,
        val samplingAction: SamplingAction = SamplingAction.NONE,
        val sampled: EndpointSample? = null,
        val addVertexArmed: Boolean = false,
        val addTarget: AddTarget = AddTarget.GEOMETRY,
        val draftSaved: Boolean = false,
        val manualEndpointEdit: Boolean = false,
        val walking: Boolean = false,
        val controlConfig: ControlPointConfig = ControlPointConfig(),
        val fitToleranceM: Double = 0.02,
        val sceneItems: List<SceneItem> = emptyList(),
        val sceneBounds: SceneBounds? = null,
        val sceneGeoOrigin: GeoOrigin? = null,
        val topology: TopologyViewData? = null,
        val topologyOriginMm: PlanPoint? = null,
        val sceneCamera: PreviewCamera = PreviewCamera(),
        val session: SessionState? = null,
        val arAvailable: Boolean = false,
        val arSessionStarted: Boolean = false,
        val arPlacement: ArPlacement? = null,
        val arEditMode: ArEditMode = ArEditMode.MANUAL,
        val arOverlayItems: List<SceneItem> = emptyList(),
        val areaName: String = "",
        val branch: BranchState? = null,
        val pendingConnect: PendingConnect? = null,
        val message: String? = null,
    )
}
