/*
 * Builds the preview screen's top app bar and fits its actions to the width it is given.
 * PreviewTopBar measures that width with BoxWithConstraints. It asks PipeRenderModeTogglePlacement
 * where the render mode toggle belongs and asks TopBarActionPolicy how the actions fit, then
 * passes both results to topBarActions. When the placement is SECOND_ROW, an extra row under the
 * bar holds PreviewLayerToggle and the mode toggle. The caller owns the overflow and
 * layer-expansion state and passes them in with their change callbacks.
 */
package com.galvevan.feature.pipeline.preview

import android.content.res.Configuration
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.core.gl.PipeRenderMode
import com.galvevan.feature.pipeline.TopBarActionPolicy

/**
 * Every preview bar counts this many actions, plus one when state has more than one area. For
 * example, two areas give 5, and one area or none gives 4.
 */
private const val PREVIEW_ACTION_BASE_COUNT = 4
/**
 * Passed to TopBarActionPolicy.resolve as narrowInlineActions.
 */
private const val PREVIEW_NARROW_INLINE_ACTIONS = 2

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PreviewTopBar(
    state: PreviewViewModel.UiState,
    pipeRenderMode: PipeRenderMode,
    onSetPipeRenderMode: (PipeRenderMode) -> Unit,
    overflowOpen: Boolean,
    onOverflowOpenChange: (Boolean) -> Unit,
    onBack: () -> Unit,
    onSelectArea: (String) -> Unit,
    onFitAll: () -> Unit,
    onOpenRouteMenu: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenHistory: () -> Unit,
    layersExpanded: Boolean,
    onToggleLayers: () -> Unit,
    guideTarget: ((String) -> Modifier)? = null,
    modifier: Modifier = Modifier,
) {
    val configuration = LocalConfiguration.current
    val orientation = configuration.orientation
    val context = LocalContext.current
    // Keyed on the callback and context, so the same lambda is reused across recompositions until
    // either of them changes. It forwards the mode first and then shows a short toast built by
    // PipeRenderModeToggleSpec.toastText. Both toggle locations therefore give the same feedback.
    val selectPipeRenderMode = remember(onSetPipeRenderMode, context) {
        { mode: PipeRenderMode ->
            onSetPipeRenderMode(mode)
            Toast.makeText(context, PipeRenderModeToggleSpec.toastText(mode), Toast.LENGTH_SHORT).show()
        }
    }

    // maxWidth is the width this composable receives, not the full display width. It is truncated
    // to whole dp with toInt, so 411.6 dp becomes 411 for both placement and action policy.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val screenWidthDp = maxWidth
        // Placement depends on orientation from the configuration together with the measured
        // width, so rotating the device or resizing the window can move the toggle between the bar
        // and the second row.
        val placement =
            PipeRenderModeTogglePlacement.resolve(
                isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE,
                widthDp = screenWidthDp.value.toInt(),
            )
        // One extra action slot when there is more than one area to choose from
        val actionPolicy = TopBarActionPolicy.resolve(
            totalActions = PREVIEW_ACTION_BASE_COUNT + if (state.areas.size > 1) 1 else 0,
            availableWidthDp = screenWidthDp.value.toInt(),
            narrowInlineActions = PREVIEW_NARROW_INLINE_ACTIONS,
        )

        Column {
            // The title is left empty so the space goes to navigation and actions. The placement
            // is passed to topBarActions so the actions row matches where the toggle is drawn.
            TopAppBar(
                title = {},
                navigationIcon = { topBarNavigationIcon(onBack) },
                actions = {
                    topBarActions(
                        modeTogglePlacement = placement,
                        layersExpanded = layersExpanded,
                        onToggleLayers = onToggleLayers,
                        guideTarget = guideTarget,
                        pipeRenderMode = pipeRenderMode,
                        selectPipeRenderMode = selectPipeRenderMode,
                        actionPolicy = actionPolicy,
                        state = state,
                        onFitAll = onFitAll,
                        onOpenRouteMenu = onOpenRouteMenu,
                        onOpenHistory = onOpenHistory,
                        onOpenSearch = onOpenSearch,
                        overflowOpen = overflowOpen,
                        onOverflowOpenChange = onOverflowOpenChange,
                        onSelectArea = onSelectArea,
                    )
                },
            )

            // Only SECOND_ROW adds this row, aligned to the end. For any other slot, the Column
            // holds just the app bar.
            if (placement == PipeRenderModeTogglePlacement.Slot.SECOND_ROW) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // guideTarget is looked up with the key "pv_layers" for this toggle. When
                    // guideTarget is null, the empty Modifier is chained instead.
                    PreviewLayerToggle(
                        layersExpanded = layersExpanded,
                        onToggleLayers = onToggleLayers,
                        modifier = Modifier.then(guideTarget?.invoke("pv_layers") ?: Modifier),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    PipeRenderModeToggle(
                        mode = pipeRenderMode,
                        onSelect = selectPipeRenderMode,
                    )
                }
            }
        }
    }
}

/**
 * Rounded layer button with a minimum height of 48 dp. Its background, label and text color all
 * switch on layersExpanded, and tapping it only calls onToggleLayers, so the caller must flip the
 * flag.
 */
@Composable
internal fun PreviewLayerToggle(
    layersExpanded: Boolean,
    onToggleLayers: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The shadow is applied before clip so the clip does not cut it off. The border comes after
    // the background so it draws on top. clickable comes before padding so the whole padded area
    // responds to taps, and testTag lets UI tests find the button.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .shadow(elevation = 1.dp, shape = RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .background(
                if (layersExpanded) {
                    Color(0xFFEAF2FF)
                } else {
                    Color.White.copy(alpha = 0.92f)
                },
            )
            .border(1.dp, Color(0xFFDDE2E8), RoundedCornerShape(10.dp))
            .clickable(onClick = onToggleLayers)
            .testTag("preview_layer_toggle")
            .padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label and its color are chosen from the same layersExpanded flag as the background,
        // so all three always change together.
        Text(
            text = if (layersExpanded) "收起图层" else "图层",
            color = if (layersExpanded) Color(0xFF1E4E8C) else Color(0xFF10161C),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun topBarNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
}

/** 顶栏操作区：交给 [PreviewTopBarRowContent] 按排布策略渲染。 */
@Composable
private fun RowScope.topBarActions(
    modeTogglePlacement: PipeRenderModeTogglePlacement.Slot,
    layersExpanded: Boolean,
    onToggleLayers: () -> Unit,
    guideTarget: ((String) -> Modifier)?,
    pipeRenderMode: PipeRenderMode,
    selectPipeRenderMode: (PipeRenderMode) -> Unit,
    actionPolicy: TopBarActionPolicy.Layout,
    state: PreviewViewModel.UiState,
    onFitAll: () -> Unit,
    onOpenRouteMenu: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenSearch: () -> Unit,
    overflowOpen: Boolean,
    onOverflowOpenChange: (Boolean) -> Unit,
    onSelectArea: (String) -> Unit,
) {
    with(
        PreviewTopBarRowContent(
            layersExpanded, pipeRenderMode, actionPolicy, modeTogglePlacement, state, guideTarget,
            onToggleLayers, selectPipeRenderMode, onSelectArea, onFitAll, onOpenRouteMenu,
            onOpenHistory, onOpenSearch, overflowOpen, onOverflowOpenChange,
        ),
    ) { Content() }
}
