/*
 * Draws the home screen as a full-screen topology map with floating layers on top: a basemap
 * selector, a loading chip, a top band, and a bottom workface sheet. The view model's state is
 * collected once and passed down. The map and the sheet both read it, and taps on the map are sent
 * back to the view model's select and clear methods, which change the selection shown in the
 * sheet. The basemap choice is held in local state shared by the map and the selector. Width and
 * height thresholds are computed once from the screen constraints and passed to both overlays, so
 * the top band, the sheet and the selector offset always agree on the layout.
 */
package com.galvevan.app.ui.index

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.galvevan.app.ui.guide.HomeGuideScope
import com.galvevan.app.ui.guide.HomeGuideStep
import com.galvevan.core.map.BasemapSelectionMemory
import com.galvevan.core.map.BasemapSelectorOverlay
import com.galvevan.core.map.rememberBasemapController
import com.galvevan.core.ui.components.BlueprintButton
import com.galvevan.core.ui.components.BlueprintButtonVariant
import com.galvevan.core.ui.components.BlueprintChip
import com.galvevan.core.ui.components.BlueprintChipTone
import com.galvevan.core.ui.theme.AppShapes
import com.galvevan.core.ui.theme.BlueprintPalette
import com.galvevan.feature.pipeline.topology.TopologyMapPane
import com.galvevan.feature.pipeline.topology.TopologyViewModel

import java.util.Locale

/** 首页:整屏只有管线地图,其他内容全部浮层化。 */
@Composable
fun HomeFieldScreen(
    onOpenSearch: () -> Unit,
    onOpenInspectionWork: () -> Unit,
    onOpenInspectionRecords: () -> Unit,
    onOpenTopology: () -> Unit,
    onOpenPreview: () -> Unit,
    onOpenSettings: () -> Unit,
    guide: HomeGuideScope? = null,
    viewModel: TopologyViewModel,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state triggers
    // recomposition of everything below that reads uiState.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val density = LocalDensity.current
    // The map pane takes its tap tolerance in pixels, so the 12 dp value is converted with the
    // current density. At density 3.0 this gives 36 px.
    val tapTolerancePx = with(density) { 12.dp.toPx() }

    // The starting value comes from BasemapSelectionMemory.initial(). Both change callbacks set
    // this state and pass the same value to BasemapSelectionMemory.remember, so the two stay in
    // step. Plain remember keeps the value only for the life of this composition.
    var basemap by remember { mutableStateOf(BasemapSelectionMemory.initial()) }
    // One controller is shared by the map pane and the standalone selector. The selector reads the
    // controller's load state, and it gets the map through a lambda so it sees the current map at
    // the time it needs it.
    val controller = rememberBasemapController()

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // isWide switches the top band to a single row. The sheet only uses its roomy layout when
        // the screen is wide and also not taller than it is wide.
        val isWide = maxWidth >= 600.dp
        val isTall = maxHeight > maxWidth
        // In portrait the sheet is 230 dp. In a short landscape screen it takes 58% of the height,
        // for example 400 dp high gives 232 dp. Any other landscape screen gets 250 dp. The same
        // value lifts the basemap selector above the sheet.
        val sheetHeight = when {
            isTall -> 230.dp
            maxHeight < 520.dp -> maxHeight * 0.58f
            else -> 250.dp
        }

        // Children are drawn in order, so the map sits at the bottom and the sheet is drawn last,
        // on top. The map pane's built-in selector is turned off. The separate overlay below is
        // used instead, with the same change handling.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // 1) 底层管线地图
            TopologyMapPane(
                state = uiState,
                basemap = basemap,
                basemapController = controller,
                scale = tapTolerancePx,
                onSelect = HomeFieldSelect(viewModel),
                onPan = HomeFieldPan(viewModel),
                onZoom = HomeFieldZoom(viewModel),
                onViewport = HomeFieldViewport(viewModel),
                onBasemapSelected = { basemap = it; BasemapSelectionMemory.remember(it) },
                showBasemapSelector = false,
            )

            // 2) 底图切换
            BasemapSelectorOverlay(
                selected = basemap,
                onSelect = { basemap = it; BasemapSelectionMemory.remember(it) },
                memoryKey = "home-field",
                state = controller.state,
                onRetry = HomeFieldBasemapRetry(controller),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = sheetHeight + 12.dp),
            )

            // 3) 加载状态
            if (uiState.loading) {
                // Shown only while loading, centred over the map. The map and the other overlays
                // stay composed underneath it.
                BlueprintChip(
                    text = "正在加载管线数据…",
                    tone = BlueprintChipTone.Ghost,
                    modifier = Modifier.align(Alignment.Center),
                )
            }

            // 4) 顶部浮层
            HomeTopBand(
                segmentCount = uiState.stats.segmentCount,
                onOpenSearch = onOpenSearch,
                onOpenSettings = onOpenSettings,
                scope = guide,
                isWide = isWide,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            )

            // 5) 底部工作面:当前选中信息 + 开始巡视
            WorkfaceSheet(
                info = uiState.selection,
                sheetHeight = sheetHeight,
                isWide = isWide,
                isTall = isTall,
                onOpenInspectionWork = onOpenInspectionWork,
                onOpenInspectionRecords = onOpenInspectionRecords,
                onOpenTopology = onOpenTopology,
                onOpenPreview = onOpenPreview,
                scope = guide,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = if (isTall) 16.dp else 24.dp, vertical = 16.dp),
            )
        }
    }
}

/**
 * Builds a card-styled band in one of two arrangements. Wide screens get one row with the title,
 * project pill, search, chips and buttons. Narrow screens get three rows: title with buttons, then
 * the pill with chips, then a full-width search pill.
 */
@Composable
private fun HomeTopBand(
    segmentCount: Int,
    onOpenSearch: () -> Unit,
    onOpenSettings: () -> Unit,
    scope: HomeGuideScope?,
    isWide: Boolean,
    modifier: Modifier = Modifier,
) {
    // The shadow comes before the clip, so it is drawn outside the rounded shape and not cut off.
    // The padding comes last, so the content sits inside the border.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = modifier
            .shadow(elevation = 6.dp, shape = AppShapes.large, clip = false)
            .clip(AppShapes.large)
            .background(BlueprintPalette.card)
            .border(1.dp, BlueprintPalette.outline, AppShapes.large)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The wide branch keeps everything in one row. The search pill has the only weight, so it
        // absorbs whatever width the fixed-size items leave.
        if (isWide) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column {
                    Text(
                        text = "地下管线 AR 巡检",
                        style = MaterialTheme.typography.labelSmall,
                        color = BlueprintPalette.ink3,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(2.dp))
                    ProjectPill(segmentCount = segmentCount)
                }
                // When a guide scope exists, its target modifier tags this pill for the
                // SearchPreview step. Without one, the chain ends with an empty Modifier and
                // nothing changes.
                SearchPill(
                    onClick = onOpenSearch,
                    modifier = Modifier
                        .weight(1f)
                        .then(scope?.target(HomeGuideStep.SearchPreview) ?: Modifier),
                )
                StatusChips()
                SettingsButton(onOpenSettings, scope)
                HelpButton(scope)
            }
        } else {
            // The weighted Spacer pushes the settings and help buttons to the trailing edge.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "地下管线 AR 巡检",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = BlueprintPalette.ink,
                )
                Spacer(Modifier.weight(1f))
                SettingsButton(onOpenSettings, scope)
                HelpButton(scope)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The weight lets the pill shrink and ellipsize its text, so the chips keep their
                // natural width.
                ProjectPill(segmentCount = segmentCount, modifier = Modifier.weight(1f))
                StatusChips()
            }
            // The same SearchPreview target is applied in both branches, so the guide finds the
            // search pill in either layout.
            SearchPill(
                onClick = onOpenSearch,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(scope?.target(HomeGuideStep.SearchPreview) ?: Modifier),
            )
        }
    }
}

/**
 * Takes no input and always shows the same two fixed labels.
 */
@Composable
private fun StatusChips() {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        BlueprintChip(text = "RTK 未连接", tone = BlueprintChipTone.Warn)
        BlueprintChip(text = "离线", tone = BlueprintChipTone.Ghost)
    }
}

/**
 * A 36 dp button around a 20 dp icon. Clicks go straight to the caller's callback.
 */
@Composable
private fun SettingsButton(onClick: () -> Unit, scope: HomeGuideScope?) {
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp).then(scope?.target(HomeGuideStep.Settings) ?: Modifier)) {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = "设置",
            modifier = Modifier.size(20.dp),
            tint = BlueprintPalette.ink3,
        )
    }
}

/**
 * Draws nothing when there is no guide scope. This is why callers can place it unconditionally.
 */
@Composable
private fun HelpButton(scope: HomeGuideScope?) {
    val guide = scope ?: return
    // Disabled while the guide is active, so start cannot be triggered again mid-guide.
    IconButton(onClick = guide::start, enabled = !guide.isActive, modifier = Modifier.size(36.dp)) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Help,
            contentDescription = "首页使用说明",
            modifier = Modifier.size(20.dp),
            tint = BlueprintPalette.ink3,
        )
    }
}

/**
 * Puts the segment count into a single line of text. For example, 42 shows as "黄陵县现场管线 · 42 段".
 * Long text ends in an ellipsis instead of wrapping.
 */
@Composable
private fun ProjectPill(segmentCount: Int, modifier: Modifier = Modifier) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(BlueprintPalette.blue050)
            .border(1.dp, BlueprintPalette.blue200, RoundedCornerShape(18.dp))
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(
            text = "黄陵县现场管线 · $segmentCount 段",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color = BlueprintPalette.blueDeep,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The whole rounded pill acts as one button that only calls onClick. Because clickable comes after
 * clip, the touch feedback follows the rounded shape. Because the padding comes after clickable,
 * the padded area also responds to taps.
 */
@Composable
private fun SearchPill(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(BlueprintPalette.paper)
            .border(1.dp, BlueprintPalette.outline, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // No content description is set here; the text next to the icon labels the control.
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = BlueprintPalette.ink3,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = "搜索预览 · 管段 / 节点 / 线路",
            style = MaterialTheme.typography.bodyMedium,
            color = BlueprintPalette.ink3,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shows the current selection and the work actions in a card of fixed height. When info is null it
 * shows prompts to pick a segment.
 */
@Composable
private fun WorkfaceSheet(
    info: TopologyViewModel.SelectionInfo?,
    sheetHeight: Dp,
    isWide: Boolean,
    isTall: Boolean,
    onOpenInspectionWork: () -> Unit,
    onOpenInspectionRecords: () -> Unit,
    onOpenTopology: () -> Unit,
    onOpenPreview: () -> Unit,
    scope: HomeGuideScope?,
    modifier: Modifier = Modifier,
) {
    // A tablet in portrait, for example 800×1280 dp, has isWide true but isTall true, so it still
    // gets the compact layout.
    val wide = isWide && !isTall
    // The height is fixed to sheetHeight, not sized to its content. The weighted children below
    // split whatever space is left after the header and text.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
            .height(sheetHeight)
            .shadow(elevation = 10.dp, shape = RoundedCornerShape(24.dp), clip = false)
            .clip(RoundedCornerShape(24.dp))
            .background(BlueprintPalette.card)
            .border(1.dp, BlueprintPalette.outline, RoundedCornerShape(24.dp))
            .padding(horizontal = if (wide) 22.dp else 14.dp, vertical = if (wide) 14.dp else 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "CURRENT WORKFACE",
                    style = MaterialTheme.typography.labelSmall,
                    color = BlueprintPalette.ink4,
                    letterSpacing = 1.6.sp,
                )
                Text(
                    text = "巡检作业 · 当前工作面",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = BlueprintPalette.ink3,
                )
            }
            // This header button opens the records list and is available whether or not anything
            // is selected.
            TextButton(onClick = onOpenInspectionRecords) {
                Text(
                    text = "巡检记录",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = BlueprintPalette.blueDeep,
                )
            }
        }

        Spacer(modifier = Modifier.height(if (wide) 8.dp else 4.dp))
        // Picks the first non-null of the segment name, then the segment id, then a prompt. A
        // selection with no name but an id such as "S-12" shows the id.
        Text(
            text = info?.pipelineSegmentName ?: info?.segmentId ?: "点选管段",
            fontSize = (if (wide) 30 else 22).sp,
            fontWeight = FontWeight.Bold,
            color = BlueprintPalette.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // A null selection shows a hint instead of the detail line.
        if (info == null) {
            Text(
                text = "点选地图上的管段",
                style = MaterialTheme.typography.bodySmall,
                color = BlueprintPalette.ink3,
            )
        } else {
            // Blank endpoint names, including names made only of spaces, are shown as "未命名".
            val from = info.from.name.ifBlank { "未命名" }
            val to = info.to.name.ifBlank { "未命名" }
            // Locale.US keeps a dot as the decimal separator whatever the device locale is. For
            // example, a length of 12.34 formats as "12.3 m".
            Text(
                text = "线路 ${info.circuit} · 上游 $from → 下游 $to · " +
                    "段长 ${String.format(Locale.US, "%.1f m", info.lengthM)}",
                style = MaterialTheme.typography.bodySmall,
                color = BlueprintPalette.ink2,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Wide layout: the Row's weight fills the sheet's remaining height. A weighted Spacer
        // pushes a 300 dp button column to the trailing edge, and CenterVertically centres it in
        // that space.
        if (wide) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().weight(1f)) {
                Spacer(Modifier.weight(1f))
                Column(modifier = Modifier.width(300.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The guide's InspectionWork target is attached in both layouts, so the step
                    // finds this button either way.
                    BlueprintButton(
                        text = "开始巡视",
                        onClick = onOpenInspectionWork,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .then(scope?.target(HomeGuideStep.InspectionWork) ?: Modifier),
                    )
                    // The two secondary buttons share the 300 dp column width equally through
                    // matching weights.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        BlueprintButton(
                            text = "拓扑总览",
                            onClick = onOpenTopology,
                            modifier = Modifier.weight(1f),
                            variant = BlueprintButtonVariant.Secondary,
                        )
                        BlueprintButton(
                            text = "3D 预览",
                            onClick = onOpenPreview,
                            modifier = Modifier.weight(1f),
                            variant = BlueprintButtonVariant.Secondary,
                        )
                    }
                }
            }
        } else {
            // Compact layout: this Spacer takes all free height, so the buttons sit at the bottom
            // of the fixed-height sheet.
            Spacer(modifier = Modifier.weight(1f))
            BlueprintButton(
                text = "开始巡视",
                onClick = onOpenInspectionWork,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .then(scope?.target(HomeGuideStep.InspectionWork) ?: Modifier),
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The secondary buttons here have a fixed 36 dp height, which keeps the stack within
            // the shorter compact sheet.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                BlueprintButton(
                    text = "拓扑总览",
                    onClick = onOpenTopology,
                    modifier = Modifier.weight(1f).height(36.dp),
                    variant = BlueprintButtonVariant.Secondary,
                )
                BlueprintButton(
                    text = "3D 预览",
                    onClick = onOpenPreview,
                    modifier = Modifier.weight(1f).height(36.dp),
                    variant = BlueprintButtonVariant.Secondary,
                )
            }
        }
    }
}
