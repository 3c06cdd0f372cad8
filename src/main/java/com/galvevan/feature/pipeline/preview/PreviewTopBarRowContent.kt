/*
 * Lays out the preview screen's top-bar actions inside a row, choosing between a wide and a narrow
 * arrangement from the supplied action layout. All state comes in through constructor values and
 * callbacks, so the caller owns layer expansion, render mode and overflow-menu visibility, and
 * this class only renders it and reports user choices back. The wide path shows every action as
 * its own button and returns early. The narrow path shows up to two actions inline and puts the
 * rest into one overflow menu.
 */
package com.galvevan.feature.pipeline.preview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galvevan.core.gl.PipeRenderMode
import com.galvevan.feature.pipeline.TopBarActionPolicy
import com.galvevan.feature.pipeline.TopBarMenuItem
import com.galvevan.feature.pipeline.TopBarOverflowMenu
import com.galvevan.feature.pipeline.search.PointSearchIconButton

/**
 * 点位预览主界面顶栏 [androidx.compose.foundation.layout.RowScope] 内的统一渲染内容。
 */
internal class PreviewTopBarRowContent(
    private val layersExpanded: Boolean,
    private val pipeRenderMode: PipeRenderMode,
    private val actionLayout: TopBarActionPolicy.Layout,
    private val placement: PipeRenderModeTogglePlacement.Slot,
    private val state: PreviewViewModel.UiState,
    private val guideTarget: ((String) -> Modifier)?,
    private val onToggleLayers: () -> Unit,
    private val selectPipeRenderMode: (PipeRenderMode) -> Unit,
    private val onSelectArea: (String) -> Unit,
    private val onFitAll: () -> Unit,
    private val onOpenRouteMenu: () -> Unit,
    private val onOpenHistory: () -> Unit,
    private val onOpenSearch: () -> Unit,
    private val overflowOpen: Boolean,
    private val onOverflowOpenChange: (Boolean) -> Unit,
) {
    /**
     * Must be called from a RowScope so the buttons lay out horizontally. The only state it keeps
     * itself is the open flag of the wide-layout area dropdown.
     */
    @Composable
    fun RowScope.Content() {
        // Only INLINE shows the layer and render-mode toggles directly. OVERFLOW adds them to the
        // menu further down instead, and any other slot value puts them in neither place.
        if (placement == PipeRenderModeTogglePlacement.Slot.INLINE) {
            // With no guide target, a plain Modifier is used, so the toggle renders the same but
            // cannot be picked out under the "pv_layers" key.
            val layersTargetMod =
                guideTarget?.invoke("pv_layers") ?: Modifier
            PreviewLayerToggle(
                layersExpanded = layersExpanded,
                onToggleLayers = onToggleLayers,
                modifier = layersTargetMod,
            )
            Spacer(Modifier.width(8.dp))
            PipeRenderModeToggle(
                mode = pipeRenderMode,
                onSelect = selectPipeRenderMode,
                modifier = Modifier.padding(end = 4.dp),
            )
        }
        if (!actionLayout.hasOverflow) {
            // 宽屏：逐项按钮平铺 + 搜索按钮。
            if (state.areas.size > 1) {
                // Remembered per composition, so the dropdown stays open across recompositions
                // until it is dismissed or an area is picked.
                val expanded = remember { mutableStateOf(false) }
                Box {
                    TextButton(onClick = { expanded.value = true }) {
                        PreviewTopBarAreaButtonLabel(state = state)
                    }
                    DropdownMenu(
                        expanded = expanded.value,
                        onDismissRequest = { expanded.value = false },
                    ) {
                        PreviewTopBarAreaMenu(
                            state = state,
                            onSelectArea = onSelectArea,
                            onDismissMenu = { expanded.value = false },
                        )
                    }
                }
            }
            TextButton(onClick = onFitAll) { Text("适配") }
            TextButton(onClick = onOpenRouteMenu) { Text("选线") }
            TextButton(onClick = onOpenHistory) { Text("历史") }
            PointSearchIconButton(onClick = onOpenSearch)
            // Returning here keeps the wide layout from also drawing the narrow buttons and the
            // overflow menu below.
            return
        }
        // 窄屏：前 inlineCount 项（适配 / 搜索）独立露出，其余折叠进「更多」菜单。
        if (actionLayout.inlineCount >= 1) {
            TextButton(onClick = onFitAll) { Text("适配") }
        }
        if (actionLayout.inlineCount >= 2) {
            PointSearchIconButton(onClick = onOpenSearch)
        }
        // 生成「更多」菜单项：选区成员 / 选线 / 历史，以及仅 OVERFLOW 时并入的图层与管线样式。
        val overflowItems = buildList {
            if (state.areas.size > 1) {
                // Area choices are added only when there is more than one area. Each one is
                // labelled with its name and segment count, such as "A（3 段）".
                for (a in state.areas) {
                    add(
                        TopBarMenuItem(
                            text = "${a.name}（${a.segmentCount} 段）",
                            onClick = { onSelectArea(a.id) },
                        ),
                    )
                }
            }
            add(TopBarMenuItem(text = "选线", onClick = onOpenRouteMenu))
            add(TopBarMenuItem(text = "历史记录", onClick = onOpenHistory))
            if (placement == PipeRenderModeTogglePlacement.Slot.OVERFLOW) {
                add(
                    TopBarMenuItem(
                        text = if (layersExpanded) "收起图层" else "图层",
                        onClick = onToggleLayers,
                    ),
                )
                // Both render modes are always listed whatever the current mode is, and choosing
                // one only calls back to the caller.
                add(TopBarMenuItem(text = "管线：粗线（三角带）") { selectPipeRenderMode(PipeRenderMode.RIBBON) })
                add(TopBarMenuItem(text = "管线：线框") { selectPipeRenderMode(PipeRenderMode.WIRE) })
            }
        }
        // Open and close go through the caller's flag, so the menu shows only once
        // onOverflowOpenChange has updated overflowOpen.
        TopBarOverflowMenu(
            expanded = overflowOpen,
            onExpandedChange = onOverflowOpenChange,
            items = overflowItems,
        )
    }
}

/** 区域按钮文字：当前区域名（无选中时为「区域」）。 */
@Composable
private fun PreviewTopBarAreaButtonLabel(state: PreviewViewModel.UiState) {
    Text(state.areas.firstOrNull { it.id == state.selectedAreaId }?.name ?: "区域")
}

@Composable
private fun PreviewTopBarAreaMenu(
    state: PreviewViewModel.UiState,
    onSelectArea: (String) -> Unit,
    onDismissMenu: () -> Unit,
) {
    state.areas.forEach { a ->
        DropdownMenuItem(
            text = { Text("${a.name}（${a.segmentCount} 段）") },
            onClick = {
                onDismissMenu()
                onSelectArea(a.id)
            },
        )
    }
}
