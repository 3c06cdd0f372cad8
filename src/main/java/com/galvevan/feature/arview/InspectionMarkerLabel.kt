/*
 * Renders the inspection-marker toggle's text inside a Row, recomposing whenever the view model's
 * UiState changes.
 */
package com.galvevan.feature.arview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.InspectionMarkerLabel(ui: State<ArViewModel.UiState>) {
    // The text names the action a tap takes: hide while markers are visible, show otherwise, each
    // with the current marker count.
    Text(
        if (ui.value.inspectionMarkersVisible)
            "隐藏标记(${ui.value.inspectionMarkerCount})"
        else
            "显示标记(${ui.value.inspectionMarkerCount})",
        fontSize = 12.sp,
    )
}
