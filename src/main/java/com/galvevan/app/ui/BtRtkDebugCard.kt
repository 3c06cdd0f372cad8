/*
 * Renders a field-troubleshooting card for a Bluetooth RTK link: it lists bonded devices, runs a
 * read-only probe against the chosen address, and can pass a successful probe report to a readback
 * step. All state lives in remembered Compose state. One shared busy flag disables every button
 * while a probe or readback coroutine runs. The readback button needs an earlier probe report that
 * read at least one byte. Address changes, typed or picked from the list, update local state and
 * are also reported through onAddressChange.
 */
package com.galvevan.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvevan.core.rtk.impl.BtDeviceEntry
import com.galvevan.core.rtk.impl.BtRtkDiagnostics
import com.galvevan.core.rtk.impl.UsbProbeReport
import kotlinx.coroutines.launch
import kotlin.text.startsWith

@Composable
fun BtRtkDebugCard(
    initialAddress: String,
    onAddressChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var devices by remember { mutableStateOf<List<BtDeviceEntry>>(emptyList()) }
    // Seeded from initialAddress only on first composition; remember has no key, so a later
    // initialAddress from the caller is ignored.
    var address by remember { mutableStateOf(initialAddress) }
    var busy by remember { mutableStateOf(false) }
    var report by remember { mutableStateOf<UsbProbeReport?>(null) }
    /** 写入/读回结果，独立于 report。 */
    var uploadText by remember { mutableStateOf<String?>(null) }
    // Separates "never refreshed" from "refreshed and found nothing", so the empty-list warning
    // appears only after a refresh.
    var scanned by remember { mutableStateOf(false) }

    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("蓝牙调试（现场排障）", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(
                "先配对，再点「刷新已配对」选择设备；「试读 5 秒」只读不改配置。",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // listBonded runs directly inside the click handler rather than in the coroutine
                // scope, and its result replaces the whole device list.
                OutlinedButton(
                    enabled = !busy,
                    onClick = {
                        devices = BtRtkDiagnostics.listBonded(context)
                        scanned = true
                    },
                ) { Text("刷新已配对") }
                // Clearing report and uploadText before launching removes stale results and
                // disables readback until the new probe finishes.
                OutlinedButton(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        report = null
                        uploadText = null
                        scope.launch {
                            // The finally block clears busy even if probe throws, so the buttons
                            // never stay disabled after a failure.
                            try {
                                report = BtRtkDiagnostics.probe(context, address)
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) { Text(if (busy) "读取中…" else "试读 5 秒") }
                // Enabled only with a report whose bytesRead is above zero; a report with
                // bytesRead 0 or null keeps it disabled. The click handler copies report into a
                // local before launching and returns early if it is null.
                OutlinedButton(
                    enabled = !busy && report != null && report?.bytesRead?.let { it > 0 } == true,
                    onClick = {
                        val probeReport = report ?: return@OutlinedButton
                        busy = true
                        scope.launch {
                            try {
                                uploadText = uploadRtkReport(context, probeReport).text
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) { Text("读回") }
            }
            // Each keystroke updates the local address, which the next probe uses, and notifies
            // the caller.
            OutlinedTextField(
                value = address,
                onValueChange = { address = it; onAddressChange(it) },
                label = { Text("设备地址") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            if (scanned && devices.isEmpty()) {
                Text("没有已配对设备：先在系统设置里配对 SPP 模块。", color = MaterialTheme.colorScheme.error)
            }
            // Tapping a device card copies its address into the field and passes it to
            // onAddressChange, just like typing it.
            devices.forEach { dev ->
                Card(
                    onClick = { address = dev.address; onAddressChange(dev.address) },
                ) {
                    androidx.compose.foundation.layout.Column(Modifier.padding(10.dp)) {
                        // Blank device names fall back to a placeholder label, so every entry
                        // still shows a visible title.
                        Text(dev.name.orEmpty().ifBlank { "(无名)" }, fontWeight = FontWeight.Medium)
                        Text(dev.address, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                    }
                }
            }
            // The colour depends on the text's first character: text starting with "✓" uses the
            // primary colour, and any other text uses the error colour.
            uploadText?.let { text ->
                Text(
                    text,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (text.startsWith("✓")) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error,
                )
            }
            // The report's ok flag picks normal or error colouring for its monospace dump.
            report?.let { r ->
                Text(
                    r.toDisplayText(),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (r.ok) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
