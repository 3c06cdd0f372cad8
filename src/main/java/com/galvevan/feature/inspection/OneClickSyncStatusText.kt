/*
 * Renders the label of a row-scoped one-click sync control: the current phase while a sync runs,
 * otherwise a fixed idle caption.
 */
package com.galvevan.feature.inspection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.OneClickSyncStatusText(
    inProgress: Boolean,
    status: DataManagementViewModel.OneClickStatus?
) {
    Text(
        if (inProgress) {
            // Requires status to be an InProgress instance whenever inProgress is true; otherwise
            // the cast throws.
            phaseText((status as DataManagementViewModel.OneClickStatus.InProgress).phase)
        } else {
            "一键同步"
        }
    )
}
