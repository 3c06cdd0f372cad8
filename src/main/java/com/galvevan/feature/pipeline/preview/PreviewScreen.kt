/*
 * The 3D preview screen: top bar (area, fit, history, search, layers, render mode), the GL scene
 * with rotate / zoom / pan and tap-to-pick, the layers panel (kinds, mediums, depth, scale,
 * opacity, ground / basemap / projection, colouring), the selection info (side rail on wide
 * screens, bottom card otherwise) and the inline correction bar. All state comes from
 * PreviewViewModel; the inline edit session, when given, edits the picked segment in place.
 */
package com.galvevan.feature.pipeline.preview

import android.content.Context
import android.net.Uri
import android.opengl.GLSurfaceView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.galvevan.core.domain.preview.PREVIEW_DEPTH_DOMAIN_M
import com.galvevan.core.domain.preview.PreviewEditSession
import com.galvevan.core.domain.preview.PreviewEditOverlay
import com.galvevan.core.domain.preview.PreviewEditSnapshot
import com.galvevan.core.domain.preview.SectionPipe
import com.galvevan.core.domain.preview.TapGate
import com.galvevan.core.domain.preview.TrenchDemoPattern
import com.galvevan.core.domain.preview.buildCrossSection
import com.galvevan.core.domain.preview.buildDepthProfile
import com.galvevan.core.domain.preview.demoCrossSection
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.gl.PreviewGlRenderer
import com.galvevan.core.gl.PreviewRenderConfig
import com.galvevan.core.map.BasemapTileStore
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Reads the view-model state and the edit snapshot, works out the picked tube's line, and runs
 * three effects: write back saved edits, apply a debug pick, and apply camera jumps. It then shows
 * a spinner, the empty state or the responsive layout. The profile, hierarchy and history dialogs
 * are emitted after the Scaffold so they sit above it. The default correction handler navigates to
 * the modeling route with the segment name URL-encoded, and does nothing when navController is
 * null.
 */
@Composable
fun PreviewScreen(
    viewModel: PreviewViewModel,
    onBack: () -> Unit,
    editSession: PreviewEditSession? = null,
    navController: NavHostController? = null,
    onOpenSegmentInModelingStub: (String) -> Unit = { name ->
        navController?.navigate("modeling?segmentName=${Uri.encode(name)}") { launchSingleTop = true }
    },
    guideTargeter: ((String) -> Modifier)? = null,
) {
    // Collection is lifecycle-aware, so updates stop while the screen is below STARTED; every new
    // UiState recomposes the whole screen.
    val ui by viewModel.state.collectAsStateWithLifecycle()
    // Without an edit session, a remembered flow holding a default PreviewEditSnapshot stands in,
    // so `edit` is never null and edit.active reads as its default everywhere below.
    val edit by (editSession?.snapshot ?: remember { MutableStateFlow(PreviewEditSnapshot()) }).collectAsState()
    // Each of these four flags is local UI state only and is lost when the screen leaves
    // composition.
    var overflowOpen by remember { mutableStateOf(false) }
    var layersExpanded by remember { mutableStateOf(false) }
    // The profile and hierarchy dialogs also need a non-null lineKey. Losing the selection hides
    // them without resetting these flags, so they reappear once a tube with a line is picked
    // again.
    var profileOpen by remember { mutableStateOf(false) }
    var hierarchyOpen by remember { mutableStateOf(false) }
    // 选中管段所在线路：meta.lineKey，缺省取管段名「线路-序号」的前缀。
    val picked = ui.selected?.let { hit -> ui.renderItems.firstOrNull { it.id == hit.itemId && it.kind == SceneKind.TUBE } }
    // Falls back to the segment name. substringBeforeLast returns the whole name when there is no
    // '-', so "A-B-7" gives "A-B" and "A12" stays "A12".
    val lineKey = picked?.meta?.let { it.lineKey ?: it.segmentName?.substringBeforeLast('-') }
    // These callbacks are null when no line is known, and a null callback removes its button at
    // the call sites below.
    val openProfile: (() -> Unit)? = lineKey?.let { { profileOpen = true } }
    val openHierarchy: (() -> Unit)? = lineKey?.let { { hierarchyOpen = true } }
    // The context is only used to reach the debug SharedPreferences in the effect below.
    val context = LocalContext.current

    // 编辑会话保存成功后，把新几何写回预览场景。
    LaunchedEffect(edit.saved) {
        // The effect is keyed on edit.saved, so it runs when the flag changes. It writes geometry
        // back only when the flag is true, not when it is cleared.
        if (edit.saved) viewModel.applyEditedGeometry(edit.segmentName, edit.geometry, edit.diameterMm, edit.burialDepthMm)
    }
    // 调试广播 pick 登记的元素：场景就绪后选中一次。
    LaunchedEffect(ui.scene) {
        // The pick name is read from the "debug_pick" key of the private "debug_ui" preferences
        // file.
        val prefs = context.getSharedPreferences("debug_ui", Context.MODE_PRIVATE)
        val pick = prefs.getString("debug_pick", null)
        // Short-circuiting means selectItemByDebug is called only once a scene exists and a
        // non-blank name is stored. The key is removed only when the selection succeeds, so a
        // failed pick is tried again on the next scene change.
        if (ui.scene != null && !pick.isNullOrBlank() && viewModel.selectItemByDebug(pick)) {
            prefs.edit().remove("debug_pick").apply()
        }
    }
    // 聚焦产生的相机过渡：直接落到目标相机。
    LaunchedEffect(ui.transition) {
        // There is no animation: the target camera is applied directly. The transition is then
        // reported as consumed so the view model can drop it.
        ui.transition?.let { viewModel.applyCamera(it.to); viewModel.consumeTransition() }
    }

    // Route menu and search both just open the layers panel; the top bar has no separate search or
    // route UI here.
    Scaffold(
        topBar = {
            PreviewTopBar(
                state = ui,
                pipeRenderMode = ui.pipeRenderMode,
                onSetPipeRenderMode = viewModel::setPipeRenderMode,
                overflowOpen = overflowOpen,
                onOverflowOpenChange = { overflowOpen = it },
                onBack = onBack,
                onSelectArea = viewModel::selectArea,
                onFitAll = { viewModel.fitAll() },
                onOpenRouteMenu = { layersExpanded = true },
                onOpenSearch = { layersExpanded = true },
                onOpenHistory = viewModel::openHistory,
                layersExpanded = layersExpanded,
                onToggleLayers = { layersExpanded = !layersExpanded },
                guideTarget = guideTargeter,
            )
        },
    ) { padding ->
        BoxWithConstraints(Modifier.fillMaxSize().padding(padding)) {
            // maxWidth and maxHeight are in dp, and .value.toInt() truncates them, so a width of
            // 599.7 dp is resolved as 599.
            val tier = PreviewLayout.resolve(maxWidth.value.toInt(), maxHeight.value.toInt())
            val scene = ui.scene
            when {
                // A spinner wins over everything while loading or working, even if an older scene
                // is still held.
                ui.loading || ui.isWorking -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                // A scene with zero items is treated the same as no scene: it shows the message
                // and offers the demo import.
                scene == null || scene.items.isEmpty() -> PreviewEmptyState(ui.message, viewModel::importDemoData)
                else -> {
                    val selected = ui.selected
                    // Unlike picked, this matches any kind, so pins and boxes still get the info
                    // card.
                    val selectedItem = selected?.let { hit -> ui.renderItems.firstOrNull { it.id == hit.itemId } }
                    // Only tubes get a fallback number, taken from the id with its "tube:" prefix
                    // stripped. "tube:A12-3" gives "A12-3", and an id without the prefix is kept
                    // unchanged.
                    val tubeNo = if (selectedItem?.kind == SceneKind.TUBE) selected.itemId.removePrefix("tube:") else null
                    // The meta segment name wins over the id-derived number; a non-tube item
                    // without one yields null, and then no correction is offered.
                    val segmentName = selectedItem?.meta?.segmentName ?: tubeNo
                    // Correction is null while an edit is already active or no segment name is
                    // known. Otherwise it starts the inline session when one exists, or opens the
                    // modeling screen for that name.
                    val correction: (() -> Unit)? = segmentName?.takeIf { !edit.active }?.let { name ->
                        { if (editSession != null) editSession.start(name) else onOpenSegmentInModelingStub(name) }
                    }
                    // The label follows the same branch as the correction callback, so the button
                    // text always matches what it will do.
                    val correctionLabel = if (editSession != null) "原地纠偏" else "发起纠偏"
                    // The same selection actions are wired into both the bottom card and the side
                    // rail; the tier passed in decides the arrangement.
                    PreviewResponsiveLayout(
                        tier = tier,
                        scene = {
                            PreviewGlScene(viewModel, ui, edit, editSession)
                            if (edit.active && editSession != null) {
                                // The bar is only shown while the session is active. Add toggles
                                // from the snapshot's current addArmed value, so a stale snapshot
                                // would toggle from the old state.
                                PreviewEditBar(
                                    snapshot = edit,
                                    onUndo = editSession::undo,
                                    onRedo = editSession::redo,
                                    onToggleAdd = { editSession.setAddArmed(!edit.addArmed) },
                                    onSave = editSession::save,
                                    onCancel = editSession::stop,
                                    modifier = Modifier.align(Alignment.TopCenter).padding(8.dp),
                                )
                            }
                            if (layersExpanded) PreviewLayersPanel(viewModel, ui, Modifier.align(Alignment.TopStart))
                            ui.message?.let {
                                // Status messages overlay the scene's top-right corner, on top of
                                // the GL view.
                                Text(it, Modifier.align(Alignment.TopEnd).padding(8.dp), style = MaterialTheme.typography.labelSmall)
                            }
                        },
                        bottomOverlay = {
                            if (selected != null && !edit.active) {
                                // The selection card is hidden during editing, and it needs a
                                // non-null selection, which also makes `selected` non-null in the
                                // focus lambda below.
                                Card(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(PreviewLayoutSpec.compactInset)) {
                                    Column(Modifier.padding(PreviewLayoutSpec.cardPadding)) {
                                        // Missing meta is passed as an empty collection rather
                                        // than null.
                                        PreviewMetaContent(ui.selectedMeta.orEmpty())
                                        PreviewActionRow(
                                            pinned = ui.pinned,
                                            onFocus = { viewModel.focus(selected.itemId) },
                                            onTogglePin = viewModel::togglePin,
                                            onClear = viewModel::clearSelection,
                                            onStartCorrection = correction,
                                            correctionLabel = correctionLabel,
                                        )
                                        // Each of the two buttons appears only when its callback
                                        // exists, that is when the picked tube's line is known.
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            openProfile?.let { TextButton(onClick = it) { Text("纵断面 / 横断面") } }
                                            openHierarchy?.let { PreviewHierarchyButton(onClick = it) }
                                        }
                                    }
                                }
                            }
                        },
                        sidePanel = {
                          Column(Modifier.fillMaxHeight()) {
                            // The rail is built even with nothing selected; its focus callback
                            // does nothing then because `selected` is null.
                            PreviewInfoRail(
                                boosted = false,
                                selected = selected != null,
                                meta = ui.selectedMeta.orEmpty(),
                                pinned = ui.pinned,
                                positionNote = ui.positionNote,
                                onFocus = { selected?.let { viewModel.focus(it.itemId) } },
                                onTogglePin = viewModel::togglePin,
                                onClear = viewModel::clearSelection,
                                onStartCorrection = correction,
                                correctionLabel = correctionLabel,
                                onOpenHierarchy = openHierarchy,
                                modifier = Modifier.weight(1f),
                            )
                            // The button takes the rail's width so it lines up under the rail.
                            openProfile?.let { TextButton(onClick = it, modifier = Modifier.width(PreviewLayoutSpec.infoRailWidth)) { Text("纵断面 / 横断面") } }
                          }
                        },
                    )
                }
            }
        }
    }
    // The dialogs get every item of the scene, not the filtered renderItems, so hidden kinds or
    // mediums still appear in profiles.
    val sceneItems = ui.scene?.items.orEmpty()
    // Dismissing only clears the flag.
    if (profileOpen && lineKey != null) PreviewProfileDialog(sceneItems, lineKey) { profileOpen = false }
    if (hierarchyOpen && lineKey != null) {
        // lineKey non-null here implies picked is non-null, because it is derived from picked's
        // meta. A missing segment name becomes "".
        val name = picked.meta?.segmentName.orEmpty()
        // Missing endpoint names are passed on as empty strings.
        val (start, end) = viewModel.endpointNames(name)
        PreviewTrenchPanelDialog(sceneItems, lineKey, name, start.orEmpty(), end.orEmpty()) { hierarchyOpen = false }
    }
    // Visibility is owned by the view model, and both the outside dismiss and the close button
    // call closeHistory.
    if (ui.showHistory) {
        AlertDialog(
            onDismissRequest = viewModel::closeHistory,
            confirmButton = { TextButton(onClick = viewModel::closeHistory) { Text("关闭") } },
            title = { Text("巡检历史") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Shows a placeholder line when the history list is empty.
                    if (ui.history.isEmpty()) Text("暂无记录")
                    // Each record is one line: time, then status and detail, each shown as "" when
                    // null.
                    ui.history.forEach { Text("${it.timeText}  ${it.status.orEmpty()}  ${it.detail.orEmpty()}") }
                }
            },
        )
    }
}

/**
 * Shown when there is no scene or the scene has no items.
 */
@Composable
private fun PreviewEmptyState(message: String?, onImport: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("尚无可预览的管线数据", style = MaterialTheme.typography.titleMedium)
        // The error-coloured message line appears only when a message exists.
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Importing the demo data is left to the view model; this screen only shows what the next
        // state brings.
        Button(onClick = onImport, modifier = Modifier.padding(top = 16.dp)) { Text("导入演示数据") }
    }
}

/** GL 场景：按状态送达渲染项 / 配置 / 相机；单指旋转、双指缩放、点击拾取。 */
@Composable
private fun PreviewGlScene(viewModel: PreviewViewModel, ui: PreviewViewModel.UiState, edit: PreviewEditSnapshot, editSession: PreviewEditSession?) {
    // The context supplies the cache directory for basemap tiles and the assets for terrain.
    val context = LocalContext.current
    // The host view and the shared viewport are passed into the gesture handler below.
    val hostView = LocalView.current
    // A single renderer is kept across recompositions; the GLSurfaceView created in the factory
    // holds the same instance.
    val renderer = remember { PreviewGlRenderer() }
    val viewport = remember { mutableStateOf(IntSize.Zero) }
    // The TapGate is remembered so its state carries over from one gesture pass to the next.
    val tapGate = remember { TapGate() }
    // 原地纠偏时渲染草稿管段与拖柄。
    val items = if (edit.active) {
        // While editing, the draft segment and its handles replace the normal render items, so the
        // renderer only ever sees one list.
        PreviewEditOverlay.build(ui.renderItems, edit.segmentName, edit.geometry, ui.geoOrigin, edit.selectedIndex, edit.diameterMm)
    } else ui.renderItems
    // The key is the remembered renderer, so the loaders are set once. The renderer is disposed
    // when this scene leaves composition.
    DisposableEffect(renderer) {
        renderer.setGroundLoader(BasemapTileStore(context.cacheDir))
        renderer.setTerrainAssets(context.assets)
        onDispose { renderer.dispose() }
    }
    LaunchedEffect(ui.geoOrigin) { renderer.setGeoOrigin(ui.geoOrigin) }
    // Keyed on both the item list and the scene. With no scene, setScene is skipped but a redraw
    // is still asked for.
    LaunchedEffect(items, ui.scene) {
        ui.scene?.let { renderer.setScene(items, it.robustBoundsM) }
        // requestRender stays null until the factory has run; `?.invoke()` then does nothing, and
        // the first frame is drawn when the surface starts.
        renderer.requestRender?.invoke()
    }
    // Config, render mode and camera each push to the renderer and redraw, because the surface
    // only draws on request.
    LaunchedEffect(ui.renderConfig) { renderer.setConfig(ui.renderConfig); renderer.requestRender?.invoke() }
    LaunchedEffect(ui.pipeRenderMode) { renderer.setPipeRenderMode(ui.pipeRenderMode); renderer.requestRender?.invoke() }
    LaunchedEffect(ui.camera) { renderer.setCamera(ui.camera); renderer.requestRender?.invoke() }
    AndroidView(
        factory = { ctx ->
            GLSurfaceView(ctx).apply {
                // The surface requests an OpenGL ES 2.0 context.
                setEGLContextClientVersion(2)
                setRenderer(renderer)
                // WHEN_DIRTY draws only after requestRender, which is why every effect above calls
                // it after changing the renderer.
                renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
                // Gives the renderer a way to ask this view for a frame, so later effects can
                // trigger redraws.
                renderer.requestRender = { requestRender() }
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { size ->
                renderer.setViewport(size.width, size.height)
                // The same size goes to the renderer, to the local viewport that gestures read,
                // and to the view model.
                viewport.value = size
                viewModel.onViewportChanged(size.width, size.height)
            }
            .pointerInput(viewModel, edit.active, editSession) {
                // The handler is restarted when the view model, the edit-active flag or the
                // session changes; the `edit` it receives is the snapshot from that restart.
                previewGestureInput(this, edit, editSession, viewModel, viewport, tapGate, hostView, renderer)
            },
    )
}

/** 图层面板：类别 / 介质 / 深度过滤、竖向比例、透明度、地面 / 底图 / 投影、着色方式。 */
@Composable
private fun PreviewLayersPanel(viewModel: PreviewViewModel, ui: PreviewViewModel.UiState, modifier: Modifier) {
    // Rendering options come from cfg, while filter and colouring choices are read straight from
    // ui.
    val cfg = ui.renderConfig
    // The panel has a fixed width of 300 dp and scrolls vertically when its content is too tall.
    Card(modifier.width(300.dp).padding(8.dp)) {
        Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState())) {
            Text("类别", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // There are four kind chips; each tap toggles that kind's membership in
                // visibleKinds.
                listOf(SceneKind.TUBE to "管段", SceneKind.PIN to "管点", SceneKind.BOX to "设施", SceneKind.SPHERE to "标记").forEach { (k, label) ->
                    FilterChip(selected = k in ui.visibleKinds, onClick = { viewModel.toggleKind(k) }, label = { Text(label) })
                }
            }
            // The heading is skipped when there are no mediums; the row is still emitted, empty.
            if (ui.mediumOptions.isNotEmpty()) Text("介质", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                ui.mediumOptions.forEach { m ->
                    FilterChip(selected = m in ui.visibleMediums, onClick = { viewModel.toggleMedium(m) }, label = { Text(m) })
                }
            }
            // With no range set, the slider and label show the full depth domain.
            val depth = ui.depthRangeM ?: PREVIEW_DEPTH_DOMAIN_M
            // Both ends are shown with one decimal, so 1.26 shows as "1.3".
            Text("埋深 ${"%.1f".format(depth.start)}–${"%.1f".format(depth.endInclusive)} m", style = MaterialTheme.typography.labelLarge)
            // The slider works in Float, while the view model gets Doubles on every drag step; its
            // bounds are always the full domain.
            RangeSlider(
                value = depth.start.toFloat()..depth.endInclusive.toFloat(),
                onValueChange = { viewModel.setDepthRange(it.start.toDouble(), it.endInclusive.toDouble()) },
                valueRange = PREVIEW_DEPTH_DOMAIN_M.start.toFloat()..PREVIEW_DEPTH_DOMAIN_M.endInclusive.toFloat(),
            )
            Text("竖向比例", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Labels truncate with toInt, so a scale of 2.5 would show as "×2"; the selected
                // chip is found by exact equality.
                PreviewRenderConfig.VERTICAL_SCALES.forEach { s ->
                    FilterChip(selected = cfg.verticalScale == s, onClick = { viewModel.setVerticalScale(s) }, label = { Text("×${s.toInt()}") })
                }
            }
            Text("地面透明度", style = MaterialTheme.typography.labelLarge)
            // Opacity is clamped by the slider to 0.3–1.
            Slider(value = cfg.opacity, onValueChange = viewModel::setOpacity, valueRange = 0.3f..1f)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                FilterChip(selected = cfg.groundVisible, onClick = viewModel::toggleGround, label = { Text("地面") })
                FilterChip(selected = cfg.groundBasemapVisible, onClick = viewModel::toggleGroundBasemap, label = { Text("底图") })
                FilterChip(selected = cfg.projectionVisible, onClick = viewModel::toggleProjection, label = { Text("投影") })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                FilterChip(selected = cfg.depthBandsVisible, onClick = viewModel::toggleDepthBands, label = { Text("深度带") })
                // The two colouring chips just reflect the view-model flags; nothing here keeps
                // them mutually exclusive.
                FilterChip(selected = ui.colorByLine, onClick = viewModel::toggleColorByLine, label = { Text("按线路") })
                FilterChip(selected = ui.colorByVoltage, onClick = viewModel::toggleColorByVoltage, label = { Text("按电压") })
            }
        }
    }
}

/** 纵断面 / 横断面 / 三维排列对话框：选中管段所在线路的剖面。 */
@Composable
private fun PreviewProfileDialog(items: List<SceneItem>, lineKey: String, onDismiss: () -> Unit) {
    // Tab, pattern and zoom are handed down as MutableState, so the dialog content changes them
    // directly.
    val tab = remember { mutableStateOf(0) }
    val pattern = remember { mutableStateOf<TrenchDemoPattern?>(null) }
    val zoom = remember { mutableStateOf(1f) }
    // Profile and section are rebuilt only when the items or the line change, not on tab or zoom
    // changes.
    val profile = remember(items, lineKey) { buildDepthProfile(items, lineKey) }
    val section = remember(items, lineKey) { buildCrossSection(items, lineKey) }
    Dialog(onDismissRequest = onDismiss) {
        Card(Modifier.verticalScroll(rememberScrollState())) {
            // With a pattern chosen, its demo pipes are passed next to the real section; with
            // none, an empty list is passed.
            DepthProfileDialogContent(profile, pattern.value?.let { demoCrossSection(it).pipes }.orEmpty(), section, tab, pattern, zoom, onDismiss)
        }
    }
}

/** 共沟配置面板：无排列时为线路剖面上的附近管线，否则为按根数 / 间距生成的示例排列；横向微调按序号覆盖。 */
@Composable
private fun PreviewTrenchPanelDialog(items: List<SceneItem>, lineKey: String, segmentName: String, start: String, end: String, onDismiss: () -> Unit) {
    // All panel state is remembered inside the dialog and resets each time it opens.
    var trenchNo by remember { mutableStateOf("") }
    var pattern by remember { mutableStateOf<TrenchDemoPattern?>(null) }
    var count by remember { mutableStateOf(5) }
    var spacing by remember { mutableStateOf(1.0) }
    var offsets by remember { mutableStateOf(emptyMap<Int, Double>()) }
    val checked = remember { mutableStateOf(emptySet<String>()) }
    // A chosen pattern generates a demo arrangement from count and spacing; otherwise the line's
    // real cross-section pipes are used.
    val base: List<SectionPipe> = pattern?.let { demoCrossSection(it, count, spacing).pipes } ?: remember(items, lineKey) { buildCrossSection(items, lineKey).pipes }
    // The offset overrides are applied by index, so offsets {2: 0.8} moves the third pipe to 0.8 m
    // and leaves the rest as generated.
    val pipes = base.mapIndexed { i, p -> offsets[i]?.let { p.copy(offsetM = it) } ?: p }
    // Changing pattern, count or spacing clears the overrides, since the indices would point at a
    // different arrangement; editing an offset adds or replaces one entry.
    val panel = TrenchHierarchyPanelBoxContent(
        onDismiss, segmentName, lineKey, trenchNo, { trenchNo = it }, pipes, start, end,
        pattern, { pattern = it; offsets = emptyMap() }, count, { count = it; offsets = emptyMap() },
        spacing, { spacing = it; offsets = emptyMap() }, checked, { i, v -> offsets = offsets + (i to v) },
    )
    // The panel lambda receives the BoxWithConstraints scope, so it can size itself to the space
    // the dialog gives.
    Dialog(onDismissRequest = onDismiss) { Card { BoxWithConstraints { panel(this) } } }
}
