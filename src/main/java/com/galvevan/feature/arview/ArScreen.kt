/*
 * The AR patrol screen. It shows the ARCore availability answer until the session can start: a
 * spinner while checking, install guidance with an install and a recheck button, or the
 * unsupported notice. Once READY and the camera permission is granted, it starts the session and
 * hosts the runtime's GL renderer, with taps going to placement or distance measuring. Over the
 * camera it shows tracking, RTK, alignment and marker-library status, the patrol, export and
 * marking controls, the alignment controls, and the collapsible layering and depth controls.
 */
package com.galvevan.feature.arview

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.opengl.GLSurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.galvevan.core.domain.DisplayNames
import com.galvevan.core.domain.entity.DefectCategory
import com.galvevan.core.domain.entity.Severity
import com.galvevan.feature.arview.ins.PedestrianTracker
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ArScreen(
    model: ArViewModel,
    onBack: () -> Unit,
    onOpenTopology: () -> Unit,
    onOpenPreview: () -> Unit,
    targeter: ((String) -> Modifier)?,
    onStartGuide: () -> Unit,
    onOpenSelfCheck: () -> Unit,
) {
    val ui = model.ui.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val advancedExpanded = remember { mutableStateOf(false) }
    val markDialog = remember { mutableStateOf(false) }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.startSession() else model._ui.value = model._ui.value.copy(opMessage = "未授予相机权限，无法启动 AR")
    }
    LaunchedEffect(ui.value.stage) {
        if (ui.value.stage == ArViewModel.Stage.READY) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                model.startSession()
            } else {
                permission.launch(Manifest.permission.CAMERA)
            }
        }
    }
    // 行人惯性推算随页面启停。
    DisposableEffect(Unit) {
        model.startIns(PedestrianTracker(context))
        StopInsDisposable(model)
    }
    LaunchedEffect(ui.value.opMessage) {
        if (ui.value.opMessage != null) {
            delay(ArRecheckFeedback.NOTICE_VISIBLE_MS)
            model.clearMessage()
        }
    }
    LaunchedEffect(ui.value.trajectoryExport) {
        if (ui.value.trajectoryExport != null) ConsumeTrajectoryExport(model)()
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (ui.value.stage == ArViewModel.Stage.READY && ui.value.sessionStarted) {
            AndroidView(
                factory = { ctx ->
                    GLSurfaceView(ctx).apply {
                        preserveEGLContextOnPause = true
                        setEGLContextClientVersion(2)
                        setRenderer(model.arRuntime.createGlRenderer { display?.rotation ?: 0 })
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectTapGestures { model.onTap(it.x, it.y) } },
            )
            ui.value.labels.filter { it.visible }.forEach { label ->
                Text(
                    label.text,
                    color = Color.White,
                    fontSize = 11.sp,
                    modifier = Modifier.offset { IntOffset(label.screenX.roundToInt(), label.screenY.roundToInt()) },
                )
            }
            ui.value.depthBubbles.forEach { bubble ->
                Text(
                    bubble.text,
                    color = Color(0xFFFFE082),
                    fontSize = 11.sp,
                    modifier = Modifier
                        .offset { IntOffset(bubble.screenX.roundToInt(), bubble.screenY.roundToInt() + 28) }
                        .background(Color(0x99000000))
                        .padding(horizontal = 4.dp),
                )
            }
        }

        Column(Modifier.fillMaxWidth().background(Color(0x99000000)).padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
                }
                Text("AR 巡检", color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = onOpenTopology) { Text("拓扑", fontSize = 12.sp) }
                TextButton(onClick = onOpenPreview) { Text("预览", fontSize = 12.sp) }
                TextButton(onClick = onOpenSelfCheck) { Text("自检", fontSize = 12.sp) }
                TextButton(onClick = onStartGuide) { Text("引导", fontSize = 12.sp) }
            }
            Text(ui.value.trackingText, color = Color.White, fontSize = 12.sp)
            Text(ui.value.rtkText, color = Color(0xFFB0BEC5), fontSize = 12.sp)
            if (ui.value.stage == ArViewModel.Stage.READY) {
                Text(ui.value.alignmentText, color = Color(0xFFB0BEC5), fontSize = 12.sp)
                Text(ui.value.imgdbText, color = Color(0xFFB0BEC5), fontSize = 12.sp)
            }
            ui.value.navTargetText?.let { Text(it, color = Color(0xFF80D8FF), fontSize = 12.sp) }
            ui.value.insStatus?.let { Text(it, color = Color(0xFFFFE082), fontSize = 12.sp) }
            ui.value.opMessage?.let { Text(it, color = Color(0xFFFFCC80), fontSize = 12.sp) }
        }

        when (ui.value.stage) {
            ArViewModel.Stage.CHECKING -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            ArViewModel.Stage.NEED_INSTALL, ArViewModel.Stage.UNSUPPORTED -> Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(ui.value.availabilityText, color = Color.White, fontSize = 14.sp)
                ui.value.availabilityAction?.let { Text(it, color = Color(0xFFB0BEC5), fontSize = 12.sp) }
                if (ui.value.stage == ArViewModel.Stage.NEED_INSTALL) {
                    Button(onClick = {
                        (context as? Activity)?.let { activity -> scope.launch { model.arRuntime.requestInstall(activity) } }
                    }) { Text("打开安装引导") }
                    Button(onClick = model::recheck, enabled = !ui.value.rechecking) {
                        Text(ArRecheckFeedback.buttonLabel(ui.value.rechecking))
                    }
                }
            }
            ArViewModel.Stage.READY -> Unit
        }

        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0x99000000)).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(
                    onClick = if (ui.value.patrolling) StopPatrol(model) else StartPatrol(model),
                    modifier = targeter?.invoke("ar_patrol") ?: Modifier,
                ) { Text(if (ui.value.patrolling) "结束巡视" else "开始巡视", fontSize = 12.sp) }
                Button(onClick = ExportTrajectory(model), enabled = !ui.value.exportingTrajectory) { ExportTrajectoryLabel(ui) }
                Button(
                    onClick = { markDialog.value = true },
                    modifier = targeter?.invoke("ar_mark") ?: Modifier,
                ) { Text("标记", fontSize = 12.sp) }
                Button(onClick = model::toggleInspectionMarkers) { InspectionMarkerLabel(ui) }
            }
            if (ui.value.stage == ArViewModel.Stage.READY) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(onClick = LoadMarkerLibrary1(model)) { Text("装载标记库", fontSize = 12.sp) }
                    TextButton(onClick = ApplyMarkerAlignment(model), enabled = ui.value.detectedMarker != null) {
                        Text("应用对齐", fontSize = 12.sp)
                    }
                    TextButton(onClick = Realign(model)) { Text("重新对齐", fontSize = 12.sp) }
                    TextButton(onClick = ClearPlacement(model)) { Text("清除放置", fontSize = 12.sp) }
                    TextButton(onClick = CycleNavTarget1(model)) { Text("导航目标", fontSize = 12.sp) }
                }
            }
            TextButton(onClick = { advancedExpanded.value = !advancedExpanded.value }) { MoreControlsLabel(advancedExpanded) }
            if (advancedExpanded.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("地下层次", color = Color.White, fontSize = 13.sp)
                    Switch(checked = ui.value.layeringEnabled, onCheckedChange = SetLayering(model))
                }
                DepthControls(ui.value, onOcclusionChange = SetOcclusion(model), onMeasureToggle = ToggleMeasureMode(model))
                Text("天线建议：RTK 天线高于头顶、远离金属遮挡，可提高固定解比例", color = Color(0xFF90A4AE), fontSize = 12.sp)
            }
        }
    }

    if (markDialog.value) MarkDefectDialog(onDismiss = { markDialog.value = false }) { category, severity, note ->
        markDialog.value = false
        model.markDefect(category, severity, note)
    }
}

/** 标记缺陷：选类别、严重度，可填说明。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MarkDefectDialog(onDismiss: () -> Unit, onConfirm: (DefectCategory, Severity, String) -> Unit) {
    val category = remember { mutableStateOf(DefectCategory.OTHER) }
    val severity = remember { mutableStateOf(Severity.MEDIUM) }
    val note = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("在当前位置标记缺陷") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    DefectCategory.entries.forEach { c ->
                        FilterChip(selected = category.value == c, onClick = { category.value = c },
                            label = { Text(DisplayNames.defectCategory(c)) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Severity.entries.forEach { s ->
                        FilterChip(selected = severity.value == s, onClick = { severity.value = s },
                            label = { Text(DisplayNames.severity(s)) })
                    }
                }
                OutlinedTextField(value = note.value, onValueChange = { note.value = it }, label = { Text("说明") })
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(category.value, severity.value, note.value) }) { Text("记录") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
