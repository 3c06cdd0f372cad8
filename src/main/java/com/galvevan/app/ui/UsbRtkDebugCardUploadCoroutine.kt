/*
 * Uploads a probe report and publishes the outcome. The result text is always shown, the
 * server-reported fix data is saved only when the upload succeeds, and the uploading flag is
 * cleared last.
 */
package com.galvevan.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galvevan.core.rtk.impl.UsbProbeReport
import kotlinx.coroutines.CoroutineScope

internal class UsbRtkDebugCardUploadCoroutine(private val context: Context, private val report: UsbProbeReport, private val prefs: UsbDebugPrefs, private val uploadResultState: MutableState<String>, private val uploadingState: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val r = uploadRtkReport(context, report)
        uploadResultState.value = r.text
        // On failure the prefs are left untouched, so the last saved server result stays. If
        // uploadRtkReport throws, the uploading flag is never cleared.
        if (r.ok) prefs.saveServerResult(r.protocol, r.qualityText, r.satellites, r.lat, r.lon, r.altM, r.reportId)
        uploadingState.value = false
    }
}
