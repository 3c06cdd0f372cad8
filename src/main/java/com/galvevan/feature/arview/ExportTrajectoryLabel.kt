/*
 * Renders the trajectory-export button's text inside a Row from the view model's UiState.
 */
package com.galvevan.feature.arview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ExportTrajectoryLabel(ui: State<ArViewModel.UiState>) {
    // While exportingTrajectory is true the count is dropped and a progress text shows instead.
    Text(
        if (ui.value.exportingTrajectory)
            "导出中…"
        else "导出轨迹(${ui.value.trajectoryCount})",
        fontSize = 12.sp,
    )
}
