/*
 * Launches a USB device scan in the given scope. The listing runs on the IO dispatcher, and the
 * three Compose states are then written back on the scope's own context.
 */
package com.galvevan.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galvevan.core.rtk.impl.UsbDeviceEntry
import com.galvevan.core.rtk.impl.UsbRtkDiagnostics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun UsbRtkDebugCardLambda0(
    scope: CoroutineScope,
    devicesState: MutableState<List<UsbDeviceEntry>>,
    context: Context,
    scannedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>
) {
    scope.launch {
                        val list = withContext(Dispatchers.IO) { UsbRtkDiagnostics.listDevices(context) }
                        // Busy is cleared last, after the list and scanned flag are set. If
                        // listDevices throws, none of the three states change and busy keeps its
                        // value.
                        devicesState.value = list
                        scannedState.value = true
                        busyState.value = false
                    }
}
