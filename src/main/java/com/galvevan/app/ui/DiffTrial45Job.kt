/*
 * Runs a differential trial with 45 and true as extra arguments, streams each progress line into
 * diffTextState, then replaces it with the final report text and clears diffBusyState.
 */
package com.galvevan.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class DiffTrial45Job(
    private val context: Context,
    private val baudState: MutableState<String>,
    private val selectorState: MutableState<String>,
    private val diffTextState: MutableState<String>,
    private val diffBusyState: MutableState<Boolean>,
) {
    suspend fun run() {
        // Blank or non-numeric baud text means 115200.
        val baud = baudState.value.trim().toIntOrNull() ?: 115200
        val report = UsbRtkDiffTrial.run(context, selectorState.value, baud, 45, true) { line ->
            diffTextState.value = line
        }
        diffTextState.value = report.text
        diffBusyState.value = false
    }
}
