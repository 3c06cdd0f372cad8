/*
 * Probes the USB receiver at each auto-baud candidate from a coroutine, writes the chosen report
 * and rate back into shared Compose states, saves the choice, then clears the busy flag.
 */
package com.galvevan.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galvevan.core.rtk.impl.UsbProbeReport
import com.galvevan.core.rtk.impl.UsbRtkDiagnostics

internal class BaudSweepProbe(
    private val context: Context,
    private val prefs: UsbDebugPrefs,
    private val baudState: MutableState<String>,
    private val selectorState: MutableState<String>,
    private val reportState: MutableState<UsbProbeReport?>,
    private val busyState: MutableState<Boolean>,
) {
    suspend fun run() {
        var bestReport: UsbProbeReport? = null
        // This fallback survives only if the candidate list is empty, because the first candidate
        // always replaces it.
        var bestBaud = baudState.value.trim().toIntOrNull() ?: 115200
        // Stop at the first rate that yields sentences; otherwise keep the one that read the most bytes.
        for (candidate in AUTO_BAUD_RATES) {
            val currentBaud = candidate.toInt()
            val report = UsbRtkDiagnostics.probe(context, selectorState.value, currentBaud, 2500L)
            if (report.sentenceCount > 0) {
                bestReport = report
                bestBaud = currentBaud
                break
            }
            // The local copy lets the nullable var smart-cast.
            val best = bestReport
            if (best == null || report.bytesRead > best.bytesRead) {
                bestReport = report
                bestBaud = currentBaud
            }
        }
        reportState.value = bestReport
        baudState.value = bestBaud.toString()
        // Nothing is saved when no probe read any bytes.
        if ((bestReport?.bytesRead ?: 0) > 0) {
            // A typed selector wins; a blank one falls back to the report's selector.
            val selector = selectorState.value.ifBlank { bestReport?.selector ?: "" }
            prefs.saveSelection(selector, bestBaud)
        }
        // Reached only if no probe throws.
        busyState.value = false
    }
}
