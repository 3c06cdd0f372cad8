/*
 * Builds the modeling screen's top app bar: the title and back navigation come from sibling
 * composables, and the action row reads the shared UiState to enable or disable each control.
 * Actions either call ViewModel methods directly (undo, redo, save, submit) or set caller-owned
 * state holders (switchConfirm, discardStage, showTrench) so the screen can show its own dialogs.
 * The segment-switch button goes through confirmBack, which asks for confirmation only when work
 * is uncommitted.
 */
package com.galvevan.feature.modeling

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.galvevan.core.ui.theme.AppShapes
import com.galvevan.core.ui.theme.asNumeric

// Top-app-bar of the modeling screen.
@Composable
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Suppress("ComplexCondition", "LongMethod")
internal fun ModelingScreenTopBar(
    state: State<ModelingViewModel.UiState>,
    handleBack: () -> Unit,
    viewModel: ModelingViewModel,
    guideTarget: ((String) -> Modifier)?,
    switchConfirm: MutableState<Boolean>,
    discardStage: MutableIntState,
    showTrench: MutableState<Boolean>,
) {
    // Each enabled flag reads state.value inside the composable, so any change to draft, undo or
    // redo availability, segmentName, errorCount or submitBlocked recomposes the bar. Most editing
    // actions need a non-null draft. The trench button needs only a non-blank segmentName.
    TopAppBar(
        title = { ModelingScreenTitle(state) },
        navigationIcon = { ModelingScreenNavigation(handleBack) },
        actions = {
            TextButton(
                onClick = { confirmBack(viewModel, state, switchConfirm) },
                content = { Text("换段") },
                enabled = state.value.draft != null,
                modifier = Modifier.semantics { contentDescription = "换段" },
            )
            TextButton(
                onClick = { discardStage.intValue = 1 },
                content = { Text("弃草稿") },
                enabled = state.value.draft != null,
                modifier = Modifier.semantics { contentDescription = "弃草稿" },
            )
            TextButton(onClick = viewModel::undo, content = { Text("↩") }, enabled = state.value.draft?.canUndo == true, modifier = Modifier.semantics { contentDescription = "撤销上一步编辑" })
            TextButton(onClick = viewModel::redo, content = { Text("↪") }, enabled = state.value.draft?.canRedo == true, modifier = Modifier.semantics { contentDescription = "重做上一步编辑" })
            TextButton(onClick = { showTrench.value = true }, content = { Text("⚑") }, enabled = state.value.segmentName.isNotBlank(), modifier = Modifier.semantics { contentDescription = "共沟配置" })
            TextButton(onClick = viewModel::saveDraft, content = { Text("保存") }, enabled = state.value.draft != null, modifier = Modifier.semantics { contentDescription = "保存草稿（内存态，未提交）" })
            if (state.value.errorCount > 0) {
                // This label appears only when errorCount is positive; for example, 3 goes into
                // both the visible text and its content description. The submit button below is
                // gated by submitBlocked, not by this count, and tags itself through guideTarget
                // with the key "mod_submit", or adds nothing when guideTarget is null.
                Text(
                    text = "存在 ${state.value.errorCount} 项阻断",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall.asNumeric(),
                    modifier = Modifier
                        .padding(end = 4.dp)
                        .semantics { contentDescription = "存在 ${state.value.errorCount} 项阻断项" },
                )
            }
            FilledTonalButton(
                onClick = viewModel::submit,
                content = { Text("提交纠偏") },
                enabled = state.value.draft != null && !state.value.submitBlocked,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .then(guideTarget?.invoke("mod_submit") ?: Modifier)
                    .semantics { contentDescription = "提交纠偏" },
                shape = AppShapes.control,
            )
        },
    )
}

// 有未提交的工作时先弹切换确认，否则直接回到分段选择。
private fun confirmBack(
    viewModel: ModelingViewModel,
    state: State<ModelingViewModel.UiState>,
    switchConfirm: MutableState<Boolean>,
) {
    // When true, this only raises switchConfirm for the caller's dialog and leaves the current
    // segment in place. When false, it leaves at once through returnToSegmentChooser.
    if (state.value.hasUncommittedWork) {
        switchConfirm.value = true
    } else {
        viewModel.returnToSegmentChooser()
    }
}
