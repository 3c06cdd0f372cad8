/*
 * Shows the pipeline topology map under a floating search band and a fixed-height card for the
 * selected segment. State comes from `TopologyViewModel`. This screen owns only the basemap
 * choice, the query text and the map/list toggle, and passes each down to stateless children as a
 * value plus a change callback. The query filters the route menu into flat (line label, section)
 * rows. Picking a row, or tapping the map, calls a view-model select method. The new `selection`
 * then comes back through `state` into `SearchBottomSheet`. Layout sizes are derived from the
 * `BoxWithConstraints` size.
 */
package com.galvevan.app.ui.index

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvevan.app.ui.guide.PageGuideScope
import com.galvevan.app.ui.guide.guideTarget
import com.galvevan.core.domain.routemenu.RouteSection
import com.galvevan.core.domain.routemenu.filter
import com.galvevan.core.map.BasemapSelectionMemory
import com.galvevan.core.map.BasemapSelectorOverlay
import com.galvevan.core.map.BasemapSource
import com.galvevan.core.map.rememberBasemapController
import com.galvevan.core.ui.components.BlueprintButton
import com.galvevan.core.ui.components.BlueprintButtonVariant
import com.galvevan.core.ui.components.BlueprintCard
import com.galvevan.core.ui.components.BlueprintChip
import com.galvevan.core.ui.components.BlueprintChipTone
import com.galvevan.core.ui.theme.AppShapes
import com.galvevan.core.ui.theme.BlueprintPalette
import com.galvevan.feature.pipeline.topology.TopologyMapPane
import com.galvevan.feature.pipeline.topology.TopologyViewModel
import java.util.Locale

/**
 * Index · topology map with a floating search band.
 *
 * Draws [TopologyMapPane] and overlays a top band with a search input, a 地图/列表 view toggle
 * and a height-capped result list, plus a bottom card for the selected segment with its actions.
 */
@Composable
fun SearchFieldScreen(
    onBack: () -> Unit,
    onOpenTopology: () -> Unit,
    onOpenPreview: () -> Unit,
    onOpenPipeline: () -> Unit,
    onOpenModeling: () -> Unit,
    onOpenDrill: () -> Unit,
    guide: PageGuideScope?,
    viewModel: TopologyViewModel,
) {
    // Lifecycle-aware collection, so every new state recomposes the screen; `menu`, `loading` and
    // `selection` are the fields read here.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Tap slop handed to the map pane.
    val tapTolerancePx = with(LocalDensity.current) { 12.dp.toPx() }

    // Plain `remember`, so the basemap, query and list mode last only while this composable stays
    // in composition; each starts again from its initial value when the screen is recreated.
    var basemap by remember { mutableStateOf(BasemapSelectionMemory.initial()) }
    // One controller is shared by the map pane and the selector overlay; the overlay reads its
    // `state` as the camera frame and calls its `recenter`.
    val controller = rememberBasemapController()
    var query by remember { mutableStateOf("") }
    var listMode by remember { mutableStateOf(false) }
    // Sync the basemap change to the module-level memory while we're at it.
    val onBasemapChange: (BasemapSource) -> Unit = { s ->
        basemap = s
        BasemapSelectionMemory.remember(s)
    }

    // The filtered `RouteMenu` drives both the searchable list and the section count.
    val menu = state.menu
    // Recomputed only when the menu instance or the query string changes, so typing re-filters but
    // unrelated recompositions do not.
    val filteredMenu = remember(menu, query) { menu.filter(query) }
    // Flattens lines into (line label, section) pairs in line order, e.g. two lines with 2 and 3
    // sections give 5 rows; keyed on the filtered menu so it follows the filter exactly.
    val rows = remember(filteredMenu) {
        filteredMenu.lines.flatMap { line ->
            line.sections.map { section -> line.label to section }
        }
    }
    // Taken from `sectionCount`, not `rows.size`, and shown in both the band and the list header
    // even though the list draws at most five rows.
    val resultCount = filteredMenu.sectionCount

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The same 720dp value caps the result list width in `SearchResultList`.
        val wide = maxWidth >= 720.dp
        // Portrait (taller than wide) switches the sheet to its fixed 280dp height and narrower
        // side padding.
        val stacked = maxHeight > maxWidth
        // Worked cases: 400×800dp is stacked, giving 280dp; 900×480dp is not stacked and under
        // 520dp tall, giving 288dp; 1200×800dp gives 300dp.
        val sheetHeight = if (stacked) 280.dp else if (maxHeight < 520.dp) maxHeight * 0.6f else 300.dp
        // E.g. 800dp tall gives 300dp, while 480dp tall gives 480 × 0.4 = 192dp, so the list never
        // takes most of a short screen.
        val listMaxHeight = if (maxHeight > 560.dp) 300.dp else maxHeight * 0.4f
        // Children are drawn in declaration order, so the map is at the bottom and the chip, band
        // and sheet are layered over it.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Each kind of map tap is routed to its own view-model select method; the built-in
            // selector is turned off because this screen places `BasemapSelectorOverlay` itself.
            TopologyMapPane(
                state = state,
                basemap = basemap,
                basemapController = controller,
                scale = tapTolerancePx,
                onSelect = SelectReference(viewModel),
                onPan = PanReference(viewModel),
                onZoom = ZoomReference(viewModel),
                onViewport = ViewportChangedReference(viewModel),
                onBasemapSelected = onBasemapChange,
                showBasemapSelector = false,
            )
            // Bottom padding grows with `sheetHeight`, so the selector moves with the sheet when
            // the layout changes size.
            BasemapSelectorOverlay(
                selected = basemap,
                onSelect = onBasemapChange,
                memoryKey = "search-field",
                state = controller.state,
                onRetry = BasemapRetryReference(controller),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = sheetHeight + 12.dp),
            )
            // Drawn before the band and sheet, so those cover the chip where they overlap.
            if (state.loading) {
                BlueprintChip(
                    "正在加载管线数据…",
                    Modifier.align(Alignment.Center),
                    BlueprintChipTone.Ghost,
                )
            }
            // Top band · search + view toggle + result list, kept clear of the status bar.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Stateless band: the query and list mode stay owned here and change only through
                // the two lambdas.
                SearchTopBand(
                    query = query,
                    onQueryChange = { query = it },
                    resultCount = resultCount,
                    listMode = listMode,
                    onListModeChange = { listMode = it },
                    wide = wide,
                )
                // The list exists only in list mode. Selecting a row passes its section id to the
                // view model and drops back to map mode, which removes the list from the overlay.
                if (listMode) {
                    SearchResultList(
                        rows = rows,
                        resultCount = resultCount,
                        maxHeight = listMaxHeight,
                        onSelect = { section ->
                            viewModel.selectRouteSection(section.id)
                            listMode = false
                        },
                    )
                }
            }
            // `state.selection` may be null; the sheet then shows its prompt text. The guide scope
            // is passed through so its buttons can register guide targets.
            SearchBottomSheet(
                info = state.selection,
                sheetHeight = sheetHeight,
                wide = wide,
                stacked = stacked,
                onOpenTopology = onOpenTopology,
                onOpenPreview = onOpenPreview,
                onOpenModeling = onOpenModeling,
                onOpenDrill = onOpenDrill,
                onOpenPipeline = onOpenPipeline,
                scope = guide,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = if (stacked) 16.dp else 24.dp, vertical = 16.dp),
            )
        }
    }
}

/**
 * Lays out the search card in one of two shapes chosen by `wide`; it holds no state of its own.
 */
@Composable
private fun SearchTopBand(
    query: String,
    onQueryChange: (String) -> Unit,
    resultCount: Int,
    listMode: Boolean,
    onListModeChange: (Boolean) -> Unit,
    wide: Boolean,
) {
    // Modifier order matters: the shadow and clip use the same shape, the background fills the
    // clipped area, and the padding comes last so only the content is inset.
    Column(
        modifier = Modifier
            .shadow(elevation = 6.dp, shape = AppShapes.large)
            .clip(AppShapes.large)
            .background(BlueprintPalette.card)
            .border(1.dp, BlueprintPalette.outline, AppShapes.large)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "搜索预览",
            color = BlueprintPalette.ink,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )
        // In the wide row the field's weight gives it all the width left after the count and the
        // switch take their natural size.
        if (wide) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                SearchField(query, onQueryChange, Modifier.weight(1f))
                ResultCount(resultCount)
                ViewModeSwitch(listMode, onListModeChange)
            }
        } else {
            // On narrow widths the result count and the 地图/列表 switch get their own row,
            // with a full-width search field below.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ResultCount(resultCount)
                // Pushes the switch to the right end while the count stays at the left.
                Spacer(Modifier.weight(1f))
                ViewModeSwitch(listMode, onListModeChange)
            }
            SearchField(query, onQueryChange, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Controlled field: the shown text is always `query`, and edits reach the caller only through
 * `onQueryChange`.
 */
@Composable
private fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Pill-shaped search field with a blue border and a leading magnifier; a trailing × clears
    // the query.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(BlueprintPalette.card)
            .border(1.5.dp, BlueprintPalette.blue, RoundedCornerShape(24.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            Icons.Filled.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = BlueprintPalette.blue,
        )
        // The placeholder and the text field share this Box, so the hint sits under the empty
        // field and is removed once any character is typed.
        Box(modifier = Modifier.weight(1f)) {
            if (query.isEmpty()) {
                Text(
                    "搜索预览 · 搜索管段 / 节点 / 线路",
                    color = BlueprintPalette.ink4,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // `singleLine` keeps Enter from adding lines, so the field stays one row tall inside
            // the pill.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = BlueprintPalette.ink),
                cursorBrush = SolidColor(BlueprintPalette.blue),
                singleLine = true,
            )
        }
        // The clear mark appears only with text present; tapping it sends an empty string up,
        // which also brings the placeholder back.
        if (query.isNotEmpty()) {
            Text(
                "×",
                modifier = Modifier
                    .size(24.dp)
                    .clickable { onQueryChange("") },
                color = BlueprintPalette.ink3,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * E.g. a count of 3 renders as "3 个结果"; `maxLines = 1` keeps it from wrapping in the narrow row.
 */
@Composable
private fun ResultCount(count: Int) {
    Text(
        "$count 个结果",
        color = BlueprintPalette.ink2,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Segmented toggle in which exactly one button shows as selected; tapping the selected one just
 * sends the same value again.
 */
@Composable
private fun ViewModeSwitch(listMode: Boolean, onListModeChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .clip(AppShapes.control)
            .background(BlueprintPalette.paper2)
            .padding(3.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        ModeButton("地图", !listMode) { onListModeChange(false) }
        ModeButton("列表", listMode) { onListModeChange(true) }
    }
}

@Composable
private fun ModeButton(label: String, selected: Boolean, onClick: () -> Unit) {
    // All three styles switch together on `selected`, so the active segment looks raised against
    // the `paper2` track.
    val bg = if (selected) BlueprintPalette.card else BlueprintPalette.paper2
    val textColor = if (selected) BlueprintPalette.ink else BlueprintPalette.ink3
    val weight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    // The border is added through `then` only when selected. `clickable` comes before the padding
    // so the whole padded label is the touch area.
    Text(
        label,
        modifier = Modifier
            .clip(AppShapes.micro)
            .background(bg)
            .then(
                if (selected) Modifier.border(1.dp, BlueprintPalette.outline, AppShapes.micro)
                else Modifier,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = textColor,
        fontWeight = weight,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * The card is capped at `maxHeight` and 720dp wide; the inner Column scrolls when its rows exceed
 * the cap.
 */
@Composable
private fun SearchResultList(
    rows: List<Pair<String, RouteSection>>,
    resultCount: Int,
    maxHeight: Dp,
    onSelect: (RouteSection) -> Unit,
) {
    BlueprintCard(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 720.dp)
            .heightIn(max = maxHeight),
        contentPadding = PaddingValues(12.dp),
    ) {
        // Shows the full match count, e.g. 12 matches give "结果 · 12" above only five rows.
        Text(
            "结果 · $resultCount",
            color = BlueprintPalette.ink3,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(6.dp))
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Show at most the first five matches.
            rows.take(5).forEach { (label, section) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(section) }
                        .padding(horizontal = 0.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // A thin 3×24dp accent bar at the left edge of each row.
                    Box(
                        modifier = Modifier
                            .size(3.dp, 24.dp)
                            .background(BlueprintPalette.blue200, AppShapes.tiny),
                    )
                    Spacer(Modifier.size(10.dp))
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            section.label,
                            color = BlueprintPalette.ink,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // `listOfNotNull` drops a null subtitle, so a line label "A" with no
                        // subtitle renders "A" with no dangling separator.
                        Text(
                            listOfNotNull(label, section.subtitle).joinToString(" · "),
                            color = BlueprintPalette.ink3,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text("›", color = BlueprintPalette.ink4)
                }
            }
            // Shown only when the filter left no sections, so the card never appears blank under
            // the header.
            if (rows.isEmpty()) {
                Text(
                    text = "没有匹配的管段 / 线路",
                    modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
                    color = BlueprintPalette.ink3,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Fixed-height selection card. With null `info` it shows prompt text; otherwise it shows the
 * segment's endpoints, line and length. The action buttons are always shown and always enabled.
 */
@Composable
private fun SearchBottomSheet(
    info: TopologyViewModel.SelectionInfo?,
    sheetHeight: Dp,
    wide: Boolean,
    stacked: Boolean,
    onOpenTopology: () -> Unit,
    onOpenPreview: () -> Unit,
    onOpenModeling: () -> Unit,
    onOpenDrill: () -> Unit,
    onOpenPipeline: () -> Unit,
    scope: PageGuideScope?,
    modifier: Modifier = Modifier,
) {
    // Wide, non-stacked layouts get roomier padding, a larger headline, taller buttons and a
    // wider button gap; everything else uses the smaller values.
    val compact = wide && !stacked
    val titleSize = if (compact) 28.sp else 24.sp
    val padX = if (compact) 22.dp else 16.dp
    val btnH = if (compact) 48.dp else 44.dp
    val btnGap = if (compact) 10.dp else 8.dp
    // The height is set first, so the shadow, clip and background cover exactly `sheetHeight`, and
    // the weighted spacer below has a fixed space to fill.
    Column(
        modifier = modifier
            .height(sheetHeight)
            .shadow(elevation = 10.dp, shape = RoundedCornerShape(24.dp))
            .clip(RoundedCornerShape(24.dp))
            .background(BlueprintPalette.card)
            .border(1.dp, BlueprintPalette.outline, RoundedCornerShape(24.dp))
            .padding(horizontal = padX, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "SELECTED SEGMENT / 当前选中",
            color = BlueprintPalette.ink4,
            letterSpacing = 1.6.sp,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(4.dp))
        // Fallback order: segment name, then segment id, then prompt text. With no selection the
        // headline and the body line both show the same prompt.
        val railLabel = info?.pipelineSegmentName ?: info?.segmentId ?: "点选/搜索一个管段"
        Text(
            railLabel,
            color = BlueprintPalette.ink,
            fontSize = titleSize,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(4.dp))
        if (info != null) {
            // Blank or whitespace-only endpoint names show as "未命名" rather than an empty gap
            // around the arrow.
            val from = info.from.name.ifBlank { "未命名" }
            val to = info.to.name.ifBlank { "未命名" }
            val chainId = info.circuit
            // `Locale.US` forces a dot as the decimal mark whatever the device locale; e.g. 12.345
            // gives "12.3 m".
            val length = "%.1f m".format(Locale.US, info.lengthM)
            Text(
                "线路 $chainId · 上游 $from → 下游 $to · 段长 $length",
                color = BlueprintPalette.ink2,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Text(
                "点选/搜索一个管段",
                color = BlueprintPalette.ink3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Takes up all leftover height, so the button rows always sit at the bottom of the sheet
        // however many text lines are above.
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(btnGap),
        ) {
            // Three equal-width buttons (weight 1f each). The guide keys "sp_topology",
            // "sp_preview3d" and "sp_modeling" tie them to the page guide when a scope is given.
            BlueprintButton(
                "拓扑总览",
                onOpenTopology,
                Modifier.weight(1f).height(btnH).guideTarget(scope, "sp_topology"),
            )
            BlueprintButton(
                "预览 3D",
                onOpenPreview,
                Modifier.weight(1f).height(btnH).guideTarget(scope, "sp_preview3d"),
                variant = BlueprintButtonVariant.Secondary,
            )
            BlueprintButton(
                "现场纠偏",
                onOpenModeling,
                Modifier.weight(1f).height(btnH).guideTarget(scope, "sp_modeling"),
                variant = BlueprintButtonVariant.Secondary,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Secondary text actions, also registered as guide targets; the trailing weighted
            // spacer keeps both at the left edge.
            TextButton(
                onClick = onOpenDrill,
                modifier = Modifier.guideTarget(scope, "sp_drill"),
            ) { Text("钻取") }
            TextButton(
                onClick = onOpenPipeline,
                modifier = Modifier.guideTarget(scope, "sp_pipeline"),
            ) { Text("历史") }
            Spacer(Modifier.weight(1f))
        }
    }
}
