/*
 * Builds the modeling work page in Compose: ModelingScreen reads the view model's UiState, places
 * the top bar and the modeling canvas in a Scaffold, and stacks confirmation dialogs and an
 * optional trench panel on top. Local flags (switchConfirm, discardStage, leaveConfirm,
 * trenchPanelOpen) are set by top-bar callbacks or the back action and control which dialogs show.
 * pendingConnect and message come from the view model state instead. The pipe render mode is
 * loaded from PipeRenderModePreferences and saved back on change. The toolbar helpers and
 * SegmentChooser each collect state from the view model themselves.
 */
package com.galvevan.feature.modeling

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvevan.core.gl.PipeRenderMode
import com.galvevan.core.gl.PipeRenderModePreferences
import com.galvevan.core.map.BasemapSelectionMemory
import com.galvevan.core.map.rememberBasemapController
import com.galvevan.core.trench.TrenchConfigPanel
import com.galvevan.core.ui.theme.AppShapes
import com.galvevan.core.ui.theme.asNumeric
import java.util.Locale

/** 建模页 UI。 */

/** Basemap overlay key. */
private const val BASEMAP_OVERLAY_KEY = "modeling"

/** Editing-panel column constraints. */
private const val PANEL_WIDTH_DP = 380
private const val PANEL_MAX_FRACTION = 0.5f

/**
 * 建模工作页。
 *
 * guideTarget 教程挂点修饰符工厂，null 不启用。
 */
@Composable
fun ModelingScreen(
    viewModel: ModelingViewModel,
    onBack: () -> Unit,
    guideTarget: ((String) -> Modifier)? = null,
) {
    // Collection pauses while the lifecycle is below STARTED, so a backgrounded page does not
    // recompose on state updates.
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // Remembered so a snackbar that is showing or queued survives recomposition.
    val snackbar = remember { SnackbarHostState() }
    val switchConfirmHolder = remember { mutableStateOf(false) }
    var switchConfirm by switchConfirmHolder
    // Only the stage-2 confirm calls discardDraft, and dismissing at either stage returns to 0, so
    // a draft is deleted only after two deliberate taps.
    val discardStageHolder = remember { mutableIntStateOf(0) }
    var discardStage by discardStageHolder // 0 idle | 1 first confirm | 2 second confirm
    // Set only by onBackAction, when a draft exists and hasUncommittedWork is true.
    var leaveConfirm by remember { mutableStateOf(false) } // 生成未提交即返回，需确认
    val trenchPanelHolder = remember { mutableStateOf(false) }
    var trenchPanelOpen by trenchPanelHolder // 沟槽配置面板开关

    // Basemap selection and controller.
    val basemapHolder = remember { mutableStateOf(BasemapSelectionMemory.initial()) }
    val basemapController = rememberBasemapController()

    // Pipe render mode, persisted via PipeRenderModePreferences.
    val appCtx = LocalContext.current
    // Unkeyed remember reads preferences once when the screen enters composition, not on every
    // recomposition.
    val pipeRenderModeHolder = remember { mutableStateOf(PipeRenderModePreferences.load(appCtx)) }
    var pipeRenderMode by pipeRenderModeHolder
    // The lambda captures the delegated state holder, so the comparison reads the current mode
    // when called. Picking the mode that is already active writes nothing to preferences.
    val setPipeRenderMode: (PipeRenderMode) -> Unit = remember(appCtx) {
        { mode ->
            if (mode != pipeRenderMode) {
                pipeRenderMode = mode
                PipeRenderModePreferences.save(appCtx, mode)
            }
        }
    }

    // Back: no draft → leave; uncommitted work → confirm first; otherwise return to the segment chooser.
    val onBackAction = remember(state, onBack, viewModel) {
        {
            if (state.draft == null) onBack()
            else if (state.hasUncommittedWork) leaveConfirm = true
            else viewModel.returnToSegmentChooser()
        }
    }

    // Wrapping the call means the system back gesture always runs the latest onBackAction,
    // matching the top bar's back button.
    BackHandler(onBack = { onBackAction() })

    // The effect restarts whenever message changes. showSnackbar suspends until the snackbar goes
    // away, and only then is consumeMessage called. A null message does nothing.
    LaunchedEffect(state.message) {
        state.message?.let { snackbar.showSnackbar(it); viewModel.consumeMessage() }
    }

    // Dialogs and the trench panel are drawn after the Scaffold inside this Box, so they stack
    // above the page content.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            topBar = {
                ModelingScreenTopBar(stateHolder, onBackAction, viewModel, guideTarget, switchConfirmHolder, discardStageHolder, trenchPanelHolder)
            },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { padding ->
            BoxWithConstraints(Modifier.fillMaxSize().padding(padding)) {
                // BoxWithConstraints fills the area left after the Scaffold padding. The canvas
                // gets both the render-mode setter and the basemap setter, so changes made there
                // flow back into this screen's state.
                with(ModelingScreenContent(viewModel, guideTarget, setPipeRenderMode, stateHolder, pipeRenderModeHolder, basemapController, basemapHolder)) { invoke() }
            }
        }
        // Opened by the top bar's switch callback. Confirming calls returnToSegmentChooser, and
        // the dialog text warns that the unpublished draft is dropped.
        if (switchConfirm) AlertDialog(
            onDismissRequest = { switchConfirm = false },
            title = { Text("换段") },
            text = { Text("换段会丢弃当前未发布草稿，继续？") },
            confirmButton = { TextButton(onClick = { switchConfirm = false; viewModel.returnToSegmentChooser() }, modifier = Modifier.semantics { contentDescription = "继续换段" }) { Text("继续") } },
            dismissButton = { TextButton(onClick = { switchConfirm = false }, modifier = Modifier.semantics { contentDescription = "取消换段" }) { Text("取消") } },
        )
        // The first discard dialog only advances to stage 2. Nothing is deleted here.
        if (discardStage == 1) AlertDialog(
            onDismissRequest = { discardStage = 0 },
            title = { Text("弃用草稿") },
            text = { Text("确定弃用当前草稿？此操作不可撤销。") },
            confirmButton = { TextButton(onClick = { discardStage = 2 }, modifier = Modifier.semantics { contentDescription = "继续弃草稿" }) { Text("继续") } },
            dismissButton = { TextButton(onClick = { discardStage = 0 }, modifier = Modifier.semantics { contentDescription = "取消弃草稿" }) { Text("取消") } },
        )
        // Both buttons reset the stage to 0 before anything else, so the dialog closes whether or
        // not the discard goes ahead.
        if (discardStage == 2) AlertDialog(
            onDismissRequest = { discardStage = 0 },
            title = { Text("再次确认") },
            text = { Text("再次确认：草稿将被删除，返回选段页。") },
            confirmButton = { TextButton(onClick = { discardStage = 0; viewModel.discardDraft() }, modifier = Modifier.semantics { contentDescription = "确认弃用草稿" }) { Text("弃用") } },
            dismissButton = { TextButton(onClick = { discardStage = 0 }, modifier = Modifier.semantics { contentDescription = "取消弃草稿" }) { Text("取消") } },
        )
        // Confirming leaves through returnToSegmentChooser, the same path the back action takes
        // when no uncommitted work exists.
        if (leaveConfirm) AlertDialog(
            onDismissRequest = { leaveConfirm = false },
            title = { Text("返回选段") },
            text = { Text("已生成但未提交的成果将丢失，是否仍要返回选段页？") },
            confirmButton = { TextButton(onClick = { leaveConfirm = false; viewModel.returnToSegmentChooser() }, modifier = Modifier.semantics { contentDescription = "返回选段并丢弃未提交成果" }) { Text("返回") } },
            dismissButton = { TextButton(onClick = { leaveConfirm = false }, modifier = Modifier.semantics { contentDescription = "留在本页" }) { Text("留在本页") } },
        )
        // The dialog stays shown while the view model holds a non-null pendingConnect. Both
        // buttons and dismissal go to the view model. Locale.US keeps a dot as the decimal
        // separator, so 12.345 shows as "12.3 m" and a threshold of 5.0 as "5 m".
        state.pendingConnect?.let { p ->
            AlertDialog(
                onDismissRequest = viewModel::cancelConnect,
                title = { Text("建立相接？") },
                text = {
                    Text(
                        "当前端点到「${p.targetName}」目标端参考点相距 ${"%.1f m".format(Locale.US, p.distanceM)}" +
                            "（阈值 ${"%.0f m".format(Locale.US, p.thresholdM)}）。仍要建立语义相接（SPLICE）？",
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = viewModel::confirmConnect,
                        modifier = Modifier.semantics { contentDescription = "确认连线" },
                    ) { Text("确认") }
                },
                dismissButton = {
                    TextButton(
                        onClick = viewModel::cancelConnect,
                        modifier = Modifier.semantics { contentDescription = "取消连线" },
                    ) { Text("取消") }
                },
            )
        }

        // 浮动沟槽配置面板（可关闭，覆盖右侧）
        if (trenchPanelOpen) {
            // CenterEnd pins the panel to the right edge, vertically centred, over the canvas
            // without changing its layout.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
                TrenchConfigPanel(
                    areaName = state.areaName, segmentName = state.segmentName,
                    onClose = { trenchPanelOpen = false },
                    modifier = Modifier.padding(12.dp),
                )
            }
        }
    }
}

/**
 * Picks a one-row or two-row layout from the screen width. Both layouts hold the same controls in
 * the same order.
 */
@Composable
internal fun ViewToolbar(
    model: ModelingViewModel,
    interactionEnabled: Boolean,
    pipeRenderMode: PipeRenderMode,
    onPipeRenderModeChange: (PipeRenderMode) -> Unit,
) {
    val s by model.state.collectAsStateWithLifecycle()
    val configuration = LocalConfiguration.current
    // Measured in dp. For example, a 600 dp-wide screen takes the two-row branch and a 1000 dp
    // screen takes the single row.
    val narrow = configuration.screenWidthDp < 900

    if (narrow) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            // Row 1: mode + viewmode
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                ModeSegments(s, interactionEnabled, model)
                ViewModeSegments(s, model)
            }
            // Row 2: render mode toggle + actions
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                // The render-mode toggle exists only in the SCENE view, so it disappears when
                // switching to PLAN or AR.
                if (s.viewMode == ModelingViewMode.SCENE) {
                    ModelingPipeRenderModeToggle(pipeRenderMode, onPipeRenderModeChange)
                }
                FitButton(s, interactionEnabled, model)
                AddVertexButton(s, interactionEnabled, model)
            }
        }
    } else {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            ModeSegments(s, interactionEnabled, model)
            ViewModeSegments(s, model)
            // The weighted spacer takes the free width and pushes the render toggle and action
            // buttons to the right end.
            Spacer(Modifier.weight(1f))
            if (s.viewMode == ModelingViewMode.SCENE) {
                ModelingPipeRenderModeToggle(pipeRenderMode, onPipeRenderModeChange)
            }
            FitButton(s, interactionEnabled, model)
            AddVertexButton(s, interactionEnabled, model)
        }
    }
}

/**
 * One button per ModelingMode entry, in enum declaration order. All of them are disabled when
 * interactionEnabled is false.
 */
@Composable
private fun ModeSegments(s: ModelingViewModel.UiState, interactionEnabled: Boolean, model: ModelingViewModel) {
    SingleChoiceSegmentedButtonRow(Modifier.selectableGroup()) {
        ModelingMode.entries.forEach { m ->
            SegmentedButton(
                selected = s.mode == m,
                onClick = { model.setMode(m) },
                shape = AppShapes.control,
                modifier = Modifier.semantics { stateDescription = if (s.mode == m) "已选" else "未选" },
                enabled = interactionEnabled,
            ) { ModelingModeSegmentLabel(m) }
        }
    }
}

/**
 * No enabled flag is passed, so switching view mode stays possible even when editing interaction
 * is disabled.
 */
@Composable
private fun ViewModeSegments(s: ModelingViewModel.UiState, model: ModelingViewModel) {
    SingleChoiceSegmentedButtonRow(Modifier.selectableGroup()) {
        ModelingViewMode.entries.forEach { v ->
            SegmentedButton(
                selected = s.viewMode == v,
                onClick = { model.setViewMode(v) },
                shape = AppShapes.control,
                modifier = Modifier.semantics { stateDescription = if (s.viewMode == v) "已选" else "未选" },
            ) { ModelingViewModeSegmentLabel(v) }
        }
    }
}

@Composable
private fun FitButton(s: ModelingViewModel.UiState, interactionEnabled: Boolean, model: ModelingViewModel) {
    // Fit is disabled in AR. SCENE calls sceneFit, and other views call fitAll.
    val fitEnabled = interactionEnabled && s.viewMode != ModelingViewMode.AR
    TextButton(
        onClick = { if (s.viewMode == ModelingViewMode.SCENE) model.sceneFit() else model.fitAll() },
        modifier = Modifier.semantics {
            // The spoken description follows the current view mode, including the AR case where
            // the button is disabled.
            contentDescription = when (s.viewMode) {
                ModelingViewMode.SCENE -> "适配三维视图"
                ModelingViewMode.AR -> "适配（AR 模式不适用）"
                ModelingViewMode.PLAN -> "适配平面视图"
            }
        },
        enabled = fitEnabled,
    ) { Text("适配") }
}

@Composable
private fun AddVertexButton(s: ModelingViewModel.UiState, interactionEnabled: Boolean, model: ModelingViewModel) {
    // 加点仅平面编辑态可用。
    val enabled = interactionEnabled && s.mode == ModelingMode.EDIT && s.viewMode == ModelingViewMode.PLAN
    // Enabled only in EDIT mode with the PLAN view. The label and description flip with
    // addVertexArmed, so the same button both arms and disarms adding vertices.
    FilledTonalButton(
        onClick = model::toggleAddVertex,
        modifier = Modifier.semantics {
            contentDescription = if (s.addVertexArmed) "退出加点模式" else "进入加点模式"
        },
        enabled = enabled,
        shape = AppShapes.control,
    ) { Text(if (s.addVertexArmed) "退出加点" else "加点") }
}

/**
 * Lists the segments from UiState with a text filter. Tapping a row calls select with the segment
 * id.
 */
@Composable
internal fun SegmentChooser(model: ModelingViewModel) {
    val s by model.state.collectAsStateWithLifecycle()
    // Trimming means a query of only spaces counts as empty and shows every segment.
    val q = s.filter.trim()
    // A segment matches if the query appears in its name or its medium label, ignoring case. For
    // example, "ab" matches a segment named "xAByz".
    val list = if (q.isEmpty()) s.segments else s.segments.filter {
        it.name.contains(q, ignoreCase = true) || mediumLabel(it.medium).contains(q, ignoreCase = true)
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("选择要纠偏的管段", style = MaterialTheme.typography.titleMedium)
        Text(
            if (s.loading) "数据加载中…" else "共 ${s.segments.size} 段（可从预览/拓扑页携带选中段进入）",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall.asNumeric(),
        )
        OutlinedTextField(value = s.filter, onValueChange = model::setFilter, singleLine = true, modifier = Modifier.fillMaxWidth(), label = { Text("搜索管段名…") })
        HorizontalDivider()
        if (list.isEmpty()) {
            Text("无匹配管段。", style = MaterialTheme.typography.bodySmall)
        } else {
            // weight(1f) gives the list the height left under the header and search field, so it
            // scrolls inside the column.
            LazyColumn(Modifier.weight(1f)) {
                // Keying by id keeps each row's identity stable as filtering adds and removes
                // rows.
                items(list, key = { it.id }) { seg ->
                    ListItem(
                        headlineContent = { Text(seg.name) },
                        supportingContent = { Text(mediumLabel(seg.medium)) },
                        modifier = Modifier
                            .clickable { model.selectSegment(seg.id) }
                            .semantics {
                                // The description joins the name and medium so screen readers
                                // announce both for the row.
                                contentDescription = "选段：${seg.name}，介质：${mediumLabel(seg.medium)}"
                            },
                    )
                    HorizontalDivider()
                }
            }
        }
    }
}
