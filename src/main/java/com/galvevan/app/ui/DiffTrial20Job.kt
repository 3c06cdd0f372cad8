/*
 * Runs a differential trial with 20 as its extra argument, shows each progress line in
 * diffTextState as it arrives, then the final report text, and finally clears diffBusyState.
 */
package com.galvevan.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class DiffTrial20Job(
    private val context: Context,
    private val baudState: MutableState<String>,
    private val selectorState: MutableState<String>,
    private val diffTextState: MutableState<String>,
    private val diffBusyState: MutableState<Boolean>,
) {
    suspend fun run() {
        val baud = baudState.value.trim().toIntOrNull() ?: 115200
        // Each line overwrites the previous one, so only the latest is shown.
        val report = UsbRtkDiffTrial.run(context, selectorState.value, baud, 20) { line ->
            diffTextState.value = line
        }
        diffTextState.value = report.text
        diffBusyState.value = false
    }
}
