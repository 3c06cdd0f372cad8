/*
 * Shows the AR correction screen of the modeling workbench, driven entirely by ModelingViewModel
 * state. The composable checks camera permission and AR availability, then starts the session
 * through the ViewModel and hosts a GLSurfaceView whose renderer also comes from the ViewModel. A
 * lifecycle observer pauses and resumes the GL surface and the session. Taps are passed on as
 * screen coordinates. An always-visible control panel sends mode, rotation and reset actions back
 * to the ViewModel, and its buttons stay disabled until the state reports the model as placed.
 */
package com.galvevan.feature.modeling

import android.Manifest
import android.content.pm.PackageManager
import android.opengl.GLSurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvevan.core.domain.modeling.ArEditMode
import com.galvevan.core.ui.theme.AppShapes

/**
 * 建模工作台的 AR 纠偏视图。
 *
 * AR 会话启动后以 GLSurfaceView 承载 ViewModel 提供的 AR 渲染器,并在左上角叠加操作面板;
 * 会话未就绪时显示提示(必要时提供相机权限申请按钮)。
 *
 * 交互:单指点击位置交给 ViewModel 处理;操作面板提供模式切换、旋转与重置。
 */
@Composable
fun ModelingArView(
    viewModel: ModelingViewModel,
    modifier: Modifier = Modifier,
) {
    // Collection stops while the lifecycle is below STARTED, so state changes arriving in the
    // background do not recompose this screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Holds the GLSurfaceView so the lifecycle observer can reach it; the AndroidView factory and
    // update write it, and onDispose clears it.
    val glView = remember { mutableStateOf<GLSurfaceView?>(null) }
    // The permission is read once when first composed, and afterwards changes only through the
    // launcher callback.
    val cameraPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // Writing the result into cameraPermission re-keys the LaunchedEffect below, so a grant starts
    // the session without any further call.
    val requestCamera = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> cameraPermission.value = granted }

    // AR 可用且已获相机权限时启动会话。
    LaunchedEffect(cameraPermission.value, state.arAvailable) {
        // This runs whenever either key changes, and the session starts only when both are true.
        if (state.arAvailable && cameraPermission.value) viewModel.startArSession()
    }

    // 生命周期联动:Resume 恢复 GLSurfaceView,Pause 暂停 GL 表面与 AR 会话
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new lifecycle owner removes the old observer and registers a fresh
    // one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> glView.value?.onResume()
                // The GL surface is paused before the AR session, so rendering stops before the
                // session stops.
                Lifecycle.Event.ON_PAUSE -> {
                    glView.value?.onPause()
                    viewModel.pauseArSession()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Leaving composition performs the same pause as ON_PAUSE, then drops the view reference
        // so later code does not reach a detached surface.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            glView.value?.onPause()
            viewModel.pauseArSession()
            glView.value = null
        }
    }

    // Wrapped in a lambda so ArNotice receives a plain callback and does not depend on the
    // launcher.
    val askPermission: () -> Unit = { requestCamera.launch(Manifest.permission.CAMERA) }

    Box(
        modifier = modifier.background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Availability is checked before the session flag, so a missing runtime shows its notice
        // even if the session flag is set.
        when {
            !state.arAvailable -> ArNotice(
                text = "AR 运行时未接入：请在应用装配中提供 ArRuntime",
            )
            !state.arSessionStarted -> ArNotice(
                text = if (cameraPermission.value) {
                    "正在启动 AR 会话…"
                } else {
                    "需要相机权限才能进入 AR 纠偏"
                },
                actionLabel = if (cameraPermission.value) null else "授予相机权限",
                onAction = if (cameraPermission.value) null else askPermission,
            )
            else -> {
                // Captured so the pointerInput key below changes when the session flag changes,
                // which restarts tap detection.
                val sessionStarted = state.arSessionStarted
                AndroidView(
                    factory = { ctx ->
                        GLSurfaceView(ctx).apply {
                            // Requests an OpenGL ES 3 context with 8-bit RGBA, a 24-bit depth
                            // buffer and no stencil buffer.
                            setEGLContextClientVersion(3)
                            setEGLConfigChooser(8, 8, 8, 8, 24, 0)
                            // Asks GLSurfaceView to keep the EGL context across onPause, so GL
                            // resources can survive a pause and resume.
                            preserveEGLContextOnPause = true
                            // The rotation lambda is called when the renderer needs it, so it
                            // reads the current display rotation; with no display attached it
                            // returns 0.
                            val rendererInstance = viewModel.createArRenderer { display?.rotation ?: 0 }
                            // The renderer is attached only when the ViewModel returns a non-null
                            // instance.
                            if (rendererInstance != null) setRenderer(rendererInstance)
                            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
                            // Stores the view right after it is created, so ON_RESUME and ON_PAUSE
                            // events can reach it.
                            glView.value = this
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(sessionStarted) {
                            // Only complete single taps are passed on; positions are in pixels
                            // relative to this view.
                            detectTapGestures { pos ->
                                // 点击的屏幕坐标交给 ViewModel 处理
                                viewModel.onArGroundTap(pos.x.toDouble(), pos.y.toDouble())
                            }
                        },
                    update = { v -> glView.value = v },
                )
            }
        }

        // Declared after the when block, so the panel is drawn above both the notices and the GL
        // view.
        ArControls(
            state = state,
            onMode = viewModel::setArEditMode,
            onRotate = viewModel::rotateAr,
            onReset = viewModel::resetArPlacement,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp),
        )
    }
}

/** AR 辅助操作面板:模式选择 + 旋转/重置,以及控制点统计。 */
@Composable
private fun ArControls(
    state: ModelingViewModel.UiState,
    onMode: (ArEditMode) -> Unit,
    onRotate: (Double) -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(Color(0x99000000), RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header tells the user whether they still need to tap the ground to place the model.
        Text(
            text = if (state.arPlaced) {
                "AR 纠偏 · 已对齐"
            } else {
                "AR 纠偏 · 点按地面对齐段起点"
            },
            color = Color.White,
            fontSize = 13.sp,
        )
        SingleChoiceSegmentedButtonRow {
            // One segment per enum entry, in declaration order; all segments are disabled until a
            // placement exists.
            ArEditMode.entries.forEach { mode ->
                SegmentedButton(
                    selected = state.arEditMode == mode,
                    onClick = { onMode(mode) },
                    shape = AppShapes.control,
                    enabled = state.arPlaced,
                    label = { Text(arModeLabel(mode)) },
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each press sends a fixed step; two presses of -15° give a -30° change in total,
            // added up by the ViewModel.
            OutlinedButton(
                enabled = state.arPlaced,
                onClick = { onRotate(-ROTATION_STEP_DEGREES) },
                shape = AppShapes.control,
            ) { Text("旋转 -15°") }
            OutlinedButton(
                enabled = state.arPlaced,
                onClick = { onRotate(ROTATION_STEP_DEGREES) },
                shape = AppShapes.control,
            ) { Text("旋转 +15°") }
            // Reset is tied to arPlaced as well, so there is nothing to reset before a placement.
            TextButton(onClick = onReset, enabled = state.arPlaced) { Text("重置") }
        }
        // With no draft the count is 0. For example, a null draft with no selection reads "控制点 0 个
        // · 未选中", and selection index 0 shows "已选 #0".
        Text(
            text = "控制点 ${state.draft?.pointCount ?: 0} 个 · " + (
                if (state.selectedIndex != null) "已选 #${state.selectedIndex}" else "未选中"
            ),
            color = Color(0xFFB0BEC5),
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun ArNotice(
    text: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = text,
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The button appears only when both a label and a callback are given; a label without a
        // handler shows plain text only.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = onAction,
                shape = AppShapes.control,
            ) {
                Text(actionLabel)
            }
        }
    }
}

/**
 * The when has no else branch, so adding an ArEditMode entry fails to compile until it gets a
 * label here.
 */
private fun arModeLabel(mode: ArEditMode): String = when (mode) {
    ArEditMode.SELECT -> "选中"
    ArEditMode.MOVE -> "移动"
    ArEditMode.ADD -> "新增"
}

/**
 * The same magnitude is used for both rotation directions and must stay in step with the "15°"
 * button labels.
 */
private const val ROTATION_STEP_DEGREES = 15.0
