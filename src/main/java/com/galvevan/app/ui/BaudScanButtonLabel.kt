/*
 * Button label that shows its busy text while busyState is true and its idle text otherwise,
 * recomposing whenever that state changes.
 */
package com.galvevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class BaudScanButtonLabel(
    private val busyState: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (busyState.value) "扫描中…" else "自动试波特率")
    }
}
