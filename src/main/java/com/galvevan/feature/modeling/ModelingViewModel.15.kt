/*
 * Keeps the modeling screen's state as one immutable UiState snapshot, built from the
 * repositories, controllers and location provider passed into the constructor. UiState stores raw
 * values such as the draft, attribute form, branch, validation issues, plan zoom and pan, sampling
 * and AR placement, and its getters derive what the screen shows from them: the status label,
 * uncommitted work, submit blocking and error count. Because UiState is a data class, a change is
 * made with copy, and equality compares every field.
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
import com.galvevan.core.domain.modeling.DraftState
import com.galvevan.core.domain.modeling.ModelingDraft
import com.galvevan.core.domain.modeling.ModelingValidator
import com.galvevan.core.domain.modeling.ValidationIssue
import com.galvevan.core.domain.modeling.ValidationSeverity
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.render.TopologyViewData
import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneItem

class ModelingViewModel(
    private val projectId: String,
    private val segmentRepo: SegmentRepository,
    private val modelingDraftRepo: ModelingDraftRepository,
    private val junctionRepo: JunctionRepository,
    private val nodeRepo: NodeRepository,
    private val planController: PlanViewController,
    private val samplingController: EndpointSamplingController,
    private val previewGateway: PreviewGateway,
    private val previewController: PreviewController,
    private val arSessionController: ArSessionController,
    private val locationProvider: LocationProvider,
) : ViewModel() {

    /**
     * Mutable, nullable and null until assigned; it is held on the view model outside the
     * snapshot, separately from UiState.sceneGeoOrigin.
     */
    private var sceneGeoOrigin: GeoOrigin? = null

    /**
     * The defaults describe the screen before anything loads: loading is true, there is no segment
     * or draft, the mode is EDIT in PLAN view on the ENDPOINTS tab, zoom is 1.0 with zero pan, and
     * the fit tolerance is 0.15 m.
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
        /** 属性表单。 */
        val attribute: AttributeFormState? = null,
        /** 平面图当前选中 segCP 下标；null 无选中。 */
        val selectedIndex: Int? = null,
        val mode: ModelingMode = ModelingMode.EDIT,
        val viewMode: ModelingViewMode = ModelingViewMode.PLAN,
        val tab: ModelingTab = ModelingTab.ENDPOINTS,
        /** 当前线段的基准变换。 */
        val baseTransform: PlanViewTransform? = null,
        /** 平面图交互状态（缩放 / 平移）。 */
        val zoom: Double = 1.0,
        val panX: Double = 0.0,
        val panY: Double = 0.0,
        val issues: List<ValidationIssue> = emptyList(),
        /** 是否已做过一次校验；未校验时不算阻断。 */
        val validationRun: Boolean = false,
        val changes: List<ChangeRow> = emptyList(),
        val sampling: Endpoint? = null,
        val samplingAction: SamplingAction = SamplingAction.RESET,
        /** 终点采样结果。 */
        val sampled: EndpointSample? = null,
        /** 中间点增删开关。 */
        val addVertexArmed: Boolean = false,
        val addTarget: AddTarget = AddTarget.INTERIOR,
        /** 草稿是否已保存。 */
        val draftSaved: Boolean = false,
        /** 用户手动输入终点经纬度时为 true。 */
        val manualEndpointEdit: Boolean = false,
        val walking: Boolean = false,
        val controlConfig: ControlPointConfig = ControlPointConfig(),
        val fitToleranceM: Double = 0.15,
        /** 3D 场景元素。 */
        val sceneItems: List<SceneItem> = emptyList(),
        /** 场景几何包围盒。 */
        val sceneBounds: SceneBounds? = null,
        /** 场景地理原点。 */
        val sceneGeoOrigin: GeoOrigin? = null,
        /** 当前草稿的拓扑视图数据。 */
        val topology: TopologyViewData? = null,
        /** 拓扑原点（mm）。 */
        val topologyOriginMm: PlanPoint? = null,
        /** 3D 场景相机。 */
        val sceneCamera: PreviewCamera = DEFAULT_SCENE_CAMERA,
        /** 当前设备会话状态。 */
        val session: SessionState? = null,
        /** AR 是否可用。 */
        val arAvailable: Boolean = false,
        /** AR 会话是否已启动。 */
        val arSessionStarted: Boolean = false,
        /** AR 放置点；非空即已放置。 */
        val arPlacement: ArPlacement? = null,
        val arEditMode: ArEditMode = ArEditMode.SELECT,
        val arOverlayItems: List<SceneItem> = emptyList(),
        val areaName: String = "",
        /** 当前分支状态。 */
        val branch: BranchState? = null,
        /** 待确认的连接目标。 */
        val pendingConnect: PendingConnect? = null,
        val message: String? = null,
    ) {
        // True as soon as any placement is stored, so clearing arPlacement to null is the only way
        // to mark AR as not placed.
        val arPlaced: Boolean get() = arPlacement != null
        // The branches are checked in order, so a SAVED draft always shows as submitted, and a
        // saved draft wins over VALIDATED. For example, a VALIDATED draft with draftSaved true
        // shows the "draft saved" label.
        val statusLabel: String get() = when {
            draft == null -> "未选中"
            draft.state == DraftState.SAVED -> "已提交"
            draftSaved -> "草稿已存·未提交"
            draft.state == DraftState.VALIDATED -> "已校验·未提交"
            else -> "草稿·未提交"
        }
        /** 是否有未提交的修改：草稿位置变了 / 存在本地分支编辑 / 属性表单 dirty。 */
        val hasUncommittedWork: Boolean
            get() {
                // With no draft the result is false, even if the attribute form is dirty or a
                // branch is set.
                val d = draft ?: return false
                // Compares with equals, so geometry that is edited and then moved back to the
                // original counts as clean again.
                val geomDirty = d.geometry != d.original
                // A missing attribute form counts as not dirty.
                val attrDirty = attribute?.dirty ?: false
                // Any non-null branch counts as uncommitted, whatever it contains.
                val branchUncovered = branch != null
                return geomDirty || attrDirty || branchUncovered
            }
        /** 已校验且存在错误时阻断提交。 */
        val submitBlocked: Boolean get() = validationRun && ModelingValidator.hasError(issues)
        // Counts only ERROR-severity issues, and only after validation has run, matching the
        // submit gate. For example, two errors and one warning give 2 after validation and 0
        // before it.
        val errorCount: Int get() = if (validationRun) issues.count { it.severity == ValidationSeverity.ERROR } else 0
    }
}
