/*
 * Runs a five-second probe on the selected USB device. It saves the selector and baud rate only
 * when bytes were actually received, then clears the busy flag.
 */
package com.galvevan.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galvevan.core.rtk.impl.UsbProbeReport
import com.galvevan.core.rtk.impl.UsbRtkDiagnostics
import kotlinx.coroutines.CoroutineScope

internal class UsbRtkDebugCardProbeCoroutine(private val context: Context, private val prefs: UsbDebugPrefs, private val baudState: MutableState<String>, private val selectorState: MutableState<String>, private val reportState: MutableState<UsbProbeReport?>, private val busyState: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Blank or non-numeric input such as "" or "abc" falls back to 115200, while "9600 " trims
        // to 9600.
        val baud = baudState.value.trim().toIntOrNull() ?: 115200
        reportState.value = UsbRtkDiagnostics.probe(context, selectorState.value, baud, 5000L)
        val rp = reportState.value
        // A null report or zero bytes read skips saving, so a setting that produced nothing never
        // replaces the stored one.
        if ((rp?.bytesRead ?: 0) > 0) {
            // A blank selector is replaced by the report's own selector, or by an empty string if
            // the report has none.
            val selToSave = selectorState.value.ifBlank { reportState.value?.selector ?: "" }
            prefs.saveSelection(selToSave, baud)
        }
        busyState.value = false
    }
}
