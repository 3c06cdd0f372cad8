/*
 * Button label that shows its busy text while diffBusyState is true and its idle text otherwise,
 * recomposing whenever that state changes.
 */
package com.galvevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DiffTrial45ButtonLabel(
    private val diffBusyState: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (diffBusyState.value) "测试中…" else "自动测试 45s")
    }
}
