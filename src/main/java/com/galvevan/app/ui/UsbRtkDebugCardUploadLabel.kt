/*
 * Upload button label that reads the uploading flag, so the text switches while an upload is
 * running.
 */
package com.galvevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.UsbRtkDebugCardUploadLabel(uploadingState: MutableState<Boolean>) {
    Text(if (uploadingState.value) "上传中…" else "上传服务器")
}
