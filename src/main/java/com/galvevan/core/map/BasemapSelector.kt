/*
 * Draws the basemap picker for a map in two forms: an inline chip row, and an overlay that
 * collapses to one pill and expands into the chip row. Both forms list every source from
 * BasemapSources.all. Both forms add an optional status line, driven by a BasemapFrameState flow,
 * and an attribution line for the selected source. The overlay's expanded flag lives in local
 * Compose state and is mirrored into BasemapSelectionMemory under memoryKey through setExpanded,
 * so a recreated overlay reopens in its last state.
 */
package com.galvevan.core.map

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.StateFlow

/**
 * Caps the expanded overlay's width so that a long chip row scrolls sideways instead of stretching
 * the surface.
 */
private const val EXPANDED_MAX_WIDTH_DP = 340

/**
 * 内联底图选择器（水平 chip 行）+ 底部状态行 + attribution 一行。
 *
 * attribution 一行以最小字号置于选择器下方。
 *
 * @param state 传入后在 chip 行下渲染状态行（加载/部分失败/不可用 + 重试）。
 */
@Composable
fun BasemapSelector(
    selected: BasemapSource,
    onSelect: (BasemapSource) -> Unit,
    state: StateFlow<BasemapFrameState>? = null,
    onRetry: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each chip is highlighted by equality with the selected parameter, so the highlight
            // moves only when the caller passes the new source back; onSelect merely reports the
            // tap.
            BasemapSources.all.forEach { info ->
                FilterChip(
                    selected = info.source == selected,
                    onClick = { onSelect(info.source) },
                    label = { Text(info.label) },
                )
            }
        }
        // The status line appears only when a state flow is supplied; otherwise only chips and
        // attribution are drawn.
        if (state != null) BasemapStatusLine(selected, state, onRetry)
        val info = BasemapSources.info(selected)
        // Attribution is skipped entirely when empty. When it is present, a non-empty license is
        // appended: attribution "A" with license "L" renders "A · L", and with an empty license it
        // renders just "A".
        if (info.attribution.isNotEmpty()) {
            Text(
                text = if (info.license.isEmpty()) info.attribution
                else "${info.attribution} · ${info.license}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
            )
        }
    }
}

/**
 * 底图叠加选择器：折叠时为单个当前底图 chip，点击后展开完整 chip 行，
 * 选中底图或点"收起"后重新折叠。[memoryKey] 用于记忆展开态。
 */
@Composable
fun BasemapSelectorOverlay(
    selected: BasemapSource,
    onSelect: (BasemapSource) -> Unit,
    memoryKey: String,
    state: StateFlow<BasemapFrameState>? = null,
    onRetry: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Keyed on memoryKey, so a different key discards the local flag and reloads the stored
    // expanded state for that key.
    val expanded = remember(memoryKey) {
        mutableStateOf(BasemapSelectionMemory.expandedIn(memoryKey))
    }
    // Collapsed path returns early after drawing the single pill; the caller's modifier goes to
    // the pill in this case and to the Surface when expanded.
    if (!expanded.value) {
        CollapsedBasemapChip(
            selected = selected,
            onClick = { expanded.setExpanded(memoryKey, true) },
            modifier = modifier,
        )
        return
    }
    Surface(
        modifier = modifier.widthIn(max = EXPANDED_MAX_WIDTH_DP.dp),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Picking a source both reports it and collapses the overlay, persisting the
                // collapsed state for this key.
                BasemapSources.all.forEach { info ->
                    FilterChip(
                        selected = info.source == selected,
                        onClick = {
                            onSelect(info.source)
                            expanded.setExpanded(memoryKey, false)
                        },
                        label = { Text(info.label) },
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Padding is passed as zero because the surrounding Column already insets the
                // content by 8dp.
                if (state != null) {
                    BasemapStatusLine(
                        selected = selected,
                        flow = state,
                        onRetry = onRetry,
                        padding = 0.dp,
                    )
                }
                val info = BasemapSources.info(selected)
                // weight(1f, fill = false) lets the attribution shrink and ellipsize on one line,
                // so that a long credit cannot push the collapse label out of the row.
                if (info.attribution.isNotEmpty()) {
                    Text(
                        text = if (info.license.isEmpty()) info.attribution
                        else "${info.attribution} · ${info.license}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .padding(start = 6.dp),
                    )
                } else {
                    // With no attribution, this spacer takes the free width and pushes the
                    // collapse label to the row's end.
                    Spacer(Modifier.weight(1f))
                }
                // Collapse label: tapping it collapses the overlay and stores the state without
                // changing the selection.
                Text(
                    text = "收起",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .clickable { expanded.setExpanded(memoryKey, false) }
                        .semantics { contentDescription = "收起底图选项" },
                )
            }
        }
    }
}

/**
 * Every expand or collapse goes through here, so the on-screen flag and the stored memory for
 * memoryKey stay in step.
 */
private fun MutableState<Boolean>.setExpanded(
    memoryKey: String,
    expanded: Boolean,
) {
    value = expanded
    BasemapSelectionMemory.rememberExpanded(memoryKey, expanded)
}

/**
 * Collapsed pill showing the current source's label; the whole pill is the tap target for
 * expanding.
 */
@Composable
private fun CollapsedBasemapChip(
    selected: BasemapSource,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val info = BasemapSources.info(selected)
    // The accessibility description on the Surface names the current source and tells the user
    // that a tap expands it. RoundedCornerShape(50) means 50 percent corners, which gives a full
    // pill shape.
    Surface(
        modifier = modifier.semantics {
            contentDescription = "底图：${info.label}（点按展开）"
        },
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 3.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // Clickable is applied before padding, so the padded area around the text also responds to
        // taps.
        Row(
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "底图 · ${info.label}",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** 当前选中底图底部一行内联状态（位于 chip 行之下）。 */
@Composable
private fun BasemapStatusLine(
    selected: BasemapSource,
    flow: StateFlow<BasemapFrameState>,
    onRetry: () -> Unit,
    padding: Dp = 12.dp,
) {
    // With no basemap selected, nothing is shown and the flow is never collected.
    if (selected == BasemapSource.NONE) return
    // collectAsState recomposes this line on every new frame state.
    val frame by flow.collectAsState()
    val requested = frame.totalTiles
    val loaded = frame.loadedTiles
    val failed = frame.failedTiles
    // Branch order matters. Loading wins even when failures exist, so progress is shown first.
    // With loading false: failed 3 and loaded 0 shows the unavailable message; failed 3 and loaded
    // 5 shows a partial failure of 3; failed 0 and loaded 5 shows loaded; all zero falls to the
    // plain loading text. totalTiles is used only in the loading branch, for example "5/20".
    when {
        frame.loading -> StatusText("加载中 $loaded/$requested…", padding)
        failed > 0 && loaded == 0 -> StatusRetry("底图暂不可用（网络或源站不可达）", onRetry, padding)
        failed > 0 -> StatusRetry("部分瓦片失败 $failed", onRetry, padding)
        loaded > 0 -> StatusText("已加载", padding)
        // 尚无任何瓦片结果时仍视为加载中。
        else -> StatusText("加载中…", padding)
    }
}

/**
 * Neutral one-line status text; the padding parameter lets the overlay drop the inset that the
 * inline selector uses.
 */
@Composable
private fun StatusText(text: String, padding: Dp = 12.dp) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        modifier = Modifier.padding(horizontal = padding, vertical = 2.dp),
    )
}

/**
 * Error message plus a retry link. Only the retry word is clickable, and it calls onRetry directly
 * without changing the selection.
 */
@Composable
private fun StatusRetry(message: String, onRetry: () -> Unit, padding: Dp = 12.dp) {
    Row(
        modifier = Modifier.padding(horizontal = padding, vertical = 2.dp),
    ) {
        Text(message,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.error,
            fontSize = 11.sp)
        Text(" · ", style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        Text("重试",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
            modifier = Modifier
                .clickable(onClick = onRetry)
                .semantics { contentDescription = "重试底图加载" })
    }
}
