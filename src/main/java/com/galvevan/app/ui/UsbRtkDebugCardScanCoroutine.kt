/*
 * Does the same device scan as a suspend-function object that a launch call can take. The scope
 * parameter is unused.
 */
package com.galvevan.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galvevan.core.rtk.impl.UsbDeviceEntry
import com.galvevan.core.rtk.impl.UsbRtkDiagnostics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UsbRtkDebugCardScanCoroutine(private val context: Context, private val devicesState: MutableState<List<UsbDeviceEntry>>, private val scannedState: MutableState<Boolean>, private val busyState: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // withContext returns to the caller's context, so the state writes below leave the IO
        // thread. An exception here skips them all, leaving busy unchanged.
        val list = withContext(Dispatchers.IO) { UsbRtkDiagnostics.listDevices(context) }
        devicesState.value = list
        scannedState.value = true
        busyState.value = false
    }
}
