/*
 * Read-button label driven by the busy flag. Its idle text names five seconds, matching the
 * probe's 5000 ms timeout.
 */
package com.galvevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.UsbRtkDebugCardReadLabel(busyState: MutableState<Boolean>) {
    Text(if (busyState.value) "读取中…" else "试读 5 秒")
}
