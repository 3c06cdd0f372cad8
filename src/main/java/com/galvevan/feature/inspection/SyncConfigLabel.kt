/*
 * Renders a row-scoped label that reflects whether sync is already configured.
 */
package com.galvevan.feature.inspection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SyncConfigLabel(state: DataManagementViewModel.UiState) {
    // A configured state offers editing, otherwise initial setup.
    Text(if (state.configured) "编辑配置" else "配置")
}
