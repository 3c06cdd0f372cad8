/*
 * Renders the inspection records page over InspectionViewModel: the RTK status line with a switch
 * to the demo session, actions to add a defect to the selected point, export all and build the PDF
 * report, share buttons for the last export and report (through the FileProvider), the selected
 * point's defects, and the list of points drawn by PointListItemsDefault4. The add-defect dialog
 * takes category, severity, description, measurements and photos picked from the system.
 */
package com.galvevan.feature.inspection

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvevan.core.domain.DisplayNames
import com.galvevan.core.domain.entity.DefectCategory
import com.galvevan.core.domain.entity.Severity
import com.galvevan.core.domain.usecase.DefectInput
import com.galvevan.core.ui.theme.BlueprintPalette
import java.text.SimpleDateFormat
import java.util.Locale

/** 巡检记录页。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InspectionScreen(
    viewModel: InspectionViewModel,
    onBack: () -> Unit,
    guide: ((String) -> Modifier)? = null,
    onSwitchToDemo: () -> Unit = {},
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var adding by remember { mutableStateOf(false) }
    val timeFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("巡检记录") },
                navigationIcon = { TextButton(onClick = onBack) { Text("返回") } },
                actions = { TextButton(onClick = viewModel::refresh) { Text("刷新") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(state.rtkStatus, style = MaterialTheme.typography.bodySmall, color = BlueprintPalette.ink2, modifier = Modifier.weight(1f))
                TextButton(onClick = onSwitchToDemo) { Text("切换演示") }
            }
            state.message?.let { msg ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(msg, color = BlueprintPalette.blueDeep, modifier = Modifier.weight(1f))
                    TextButton(onClick = viewModel::clearMessage) { Text("知道了") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { adding = true },
                    enabled = state.selected != null && !state.busy,
                    modifier = Modifier.then(guide?.invoke("insp_add") ?: Modifier),
                ) { Text("添加缺陷") }
                Row(Modifier.then(guide?.invoke("insp_export") ?: Modifier), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = viewModel::exportAll, enabled = !state.busy) { Text("导出") }
                    OutlinedButton(onClick = viewModel::buildReport, enabled = !state.busy) { Text("PDF 报告") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                state.lastExportFile?.let { file ->
                    TextButton(onClick = { sharePrivateFile(context, file, "application/json", "分享巡检导出", viewModel::notifyMessage) }) { Text("分享导出") }
                }
                state.lastReportFile?.let { file ->
                    TextButton(onClick = { sharePrivateFile(context, file, "application/pdf", "分享巡检报告", viewModel::notifyMessage) }) { Text("分享报告") }
                }
            }
            state.selected?.let { row ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("点位 ${row.point.id.take(8)} 的缺陷", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            TextButton(onClick = viewModel::clearSelection) { Text("取消选择") }
                        }
                        if (state.selectedDefects.isEmpty()) Text("（无缺陷）", style = MaterialTheme.typography.bodySmall)
                        state.selectedDefects.forEach { d ->
                            val values = listOfNotNull(d.measuredValueMm?.let { "实测 $it mm" }, d.distanceMm?.let { "测距 $it mm" }).joinToString(" · ")
                            Text(
                                "${DisplayNames.defectCategory(d.category)} · ${DisplayNames.severity(d.severity)} · ${d.description ?: "—"}" +
                                    if (values.isEmpty()) "" else " · $values",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
            if (!state.loading && state.rows.isEmpty()) Text("暂无巡检点位记录")
            val rowItem = PointListItemsDefault4(state.rows, viewModel::select, timeFormat)
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.rows.size) { index -> rowItem(this, index) }
            }
        }
    }
    val selected = state.selected
    if (adding && selected != null) {
        AddDefectDialog(
            onDismiss = { adding = false },
            onConfirm = { input, uris ->
                adding = false
                viewModel.addDefect(selected.point.id, input, uris.map { uri -> { context.contentResolver.openInputStream(uri) } })
            },
        )
    }
}

/** 添加缺陷对话框：类别、等级、描述、实测值 / 测距（mm）与照片。 */
@Composable
private fun AddDefectDialog(onDismiss: () -> Unit, onConfirm: (DefectInput, List<Uri>) -> Unit) {
    var category by remember { mutableStateOf(DefectCategory.OTHER) }
    var severity by remember { mutableStateOf(Severity.MEDIUM) }
    var description by remember { mutableStateOf("") }
    var measured by remember { mutableStateOf("") }
    var distance by remember { mutableStateOf("") }
    var photos by remember { mutableStateOf(emptyList<Uri>()) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { photos = photos + it }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("添加缺陷") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    DefectCategory.entries.forEach { c ->
                        FilterChip(selected = category == c, onClick = { category = c }, label = { Text(DisplayNames.defectCategory(c)) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Severity.entries.forEach { s ->
                        FilterChip(selected = severity == s, onClick = { severity = s }, label = { Text(DisplayNames.severity(s)) })
                    }
                }
                OutlinedTextField(description, { description = it }, label = { Text("描述") })
                OutlinedTextField(
                    measured, { measured = it }, label = { Text("实测值 (mm)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                OutlinedTextField(
                    distance, { distance = it }, label = { Text("测距 (mm)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                TextButton(onClick = { picker.launch("image/*") }) { Text("添加照片（已选 ${photos.size} 张）") }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onConfirm(DefectInput(category, severity, description, measured.toIntOrNull(), distance.toIntOrNull()), photos)
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
