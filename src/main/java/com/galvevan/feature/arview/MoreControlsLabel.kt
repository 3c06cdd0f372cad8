/*
 * Renders the label of the advanced-controls toggle, reading a caller-owned MutableState rather
 * than view model state.
 */
package com.galvevan.feature.arview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * The label of the collapse/expand "更多控制" toggle. The text flips
 * with [advancedExpanded].
 */
@Composable
internal fun RowScope.MoreControlsLabel(advancedExpanded: MutableState<Boolean>) {
    // Reading advancedExpanded.value here subscribes this label, so it recomposes on each flip;
    // the collapsed text lists the hidden layering, depth and antenna controls.
    Text(
        if (advancedExpanded.value) "收起更多控制"
        else "更多控制（地下层次/深度/天线建议）",
        color = Color.White,
        fontSize = 12.sp,
    )
}
