/*
 * Renders the RTK configuration screen in Compose, driven entirely by the state flow of
 * RtkConfigViewModel. The screen collects that state, shows an optional message banner, then lays
 * out two configuration cards around the device sensor card, followed by fixed hints. User actions
 * go back to the view model or to the callbacks passed in by the caller. The small internal
 * helpers (Choice, SectionTitle, HintText, Field, LabeledCheckbox) and the two ChoiceRow overloads
 * give the cards a shared look.
 */
package com.galvevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvevan.app.ui.guide.PageGuideScope
import com.galvevan.core.device.RtkChannelMode
import com.galvevan.core.device.RtkCorrectionMode
import com.galvevan.core.ui.theme.AppShapes

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun RtkConfigScreen(
    viewModel: RtkConfigViewModel,
    onBack: () -> Unit,
    onRequestBluetoothPermission: () -> Unit,
    guide: PageGuideScope? = null,
    onPauseSession: (() -> Unit)? = null,
    onReloadSession: (() -> Unit)? = null,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and each
    // new state value recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("RTK 配置") },
                navigationIcon = {
                    TextButton(onClick = onBack, modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = "返回主页" }) { Text("返回") }
                },
                actions = {
                    // The button is enabled when guide is null or its active flag is not true,
                    // so collapsing is blocked while a page guide is running.
                    TextButton(
                        onClick = viewModel::collapseAll,
                        enabled = guide?.isActive != true,
                        modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = if (state.collapsed) "展开全部分组" else "收起全部分组" },
                    ) { Text(if (state.collapsed) "展开全部分组" else "收起全部分组") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The banner exists only while state.message is non-null, and dismissMessage is the
            // path that removes it.
            state.message?.let {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.weight(1f),
                    )
                    // 配置已保存时提供重启入口：先重载会话，再重启应用。
                    if (it.contains("已保存")) {
                        // This button appears only when the message text contains "已保存". The
                        // optional session reload runs before restartApp, and a null
                        // onReloadSession skips straight to the restart.
                        TextButton(
                            onClick = {
                                onReloadSession?.invoke()
                                restartApp(context)
                            },
                            modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = "重启应用使配置生效" },
                        ) { Text("重启应用") }
                    }
                    TextButton(
                        onClick = viewModel::clearMessage,
                        modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = "关闭提示" },
                    ) { Text("关闭") }
                }
            }
            // Both config cards get the same state snapshot as this screen, so the banner and the
            // cards stay in step within one recomposition.
            // 收起时只留一行摘要。
            if (state.collapsed) {
                HintText("通道 ${state.mode} · 差分 ${state.correctionMode}（已收起）")
            } else {
            Card(Modifier.fillMaxWidth()) {
                rtkConfigCardContent(guide, viewModel, onRequestBluetoothPermission, onPauseSession, state)
            }

            DeviceSensorCard()

            // Only guide, the view model and state go in here: this card gets neither the
            // Bluetooth permission callback nor the session callbacks.
            Card(Modifier.fillMaxWidth()) {
                rtkConfigSecondCardContent(guide, viewModel, state)
            }
            }
            HintText("凭据沿用同步配置口径：私密明文落盘 + 展示掩码 + 不入日志；后续建议统一接入 EncryptedSharedPreferences/Keystore。")
            HintText("保存后需重启会话/应用生效（当前引擎按启动时配置装配一次）。")
        }
    }
}

/** 第一张卡：设备通道选择及所选通道的设置。 */
@Composable
private fun ColumnScope.rtkConfigCardContent(
    guide: PageGuideScope?,
    viewModel: RtkConfigViewModel,
    onRequestBluetoothPermission: () -> Unit,
    onPauseSession: (() -> Unit)?,
    state: RtkConfigViewModel.UiState,
) = RtkConfigColumnContent(guide, viewModel, onRequestBluetoothPermission, onPauseSession ?: {}, rememberUpdatedState(state))

/** 第二张卡：差分源表单，末尾为保存 / 清除。 */
@Composable
private fun ColumnScope.rtkConfigSecondCardContent(
    guide: PageGuideScope?,
    viewModel: RtkConfigViewModel,
    state: RtkConfigViewModel.UiState,
) {
    with(RtkConfigColumnContent(guide, viewModel, rememberUpdatedState(state))) { Content() }
    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = viewModel::save, shape = AppShapes.control) { Text("保存配置") }
        OutlinedButton(onClick = viewModel::clear, shape = AppShapes.control) { Text("清除配置") }
    }
}

/**
 * Overload for channel modes. The option whose value equals selected is drawn as chosen, and a tap
 * reports that option's enum value rather than its label.
 */
@Composable
internal fun ChoiceRow(
    options: List<Pair<RtkChannelMode, String>>,
    selected: RtkChannelMode,
    onSelected: (RtkChannelMode) -> Unit,
) {
    // selectableGroup lets accessibility services treat the choices as one single-choice group.
    Row(
        modifier = Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEach { (value, label) ->
            Choice(label, value == selected) { onSelected(value) }
        }
    }
}

/**
 * Same layout as the channel-mode overload, typed for correction modes so each card passes its own
 * enum.
 */
@Composable
internal fun ChoiceRow(
    options: List<Pair<RtkCorrectionMode, String>>,
    selected: RtkCorrectionMode,
    onSelected: (RtkCorrectionMode) -> Unit,
) {
    Row(
        modifier = Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEach { (value, label) ->
            Choice(label, value == selected) { onSelected(value) }
        }
    }
}

/**
 * Signals selection twice: a filled Button versus an OutlinedButton for sight, plus the selected
 * flag and a stateDescription of "已选" or "未选" for screen readers. Both branches use
 * AppShapes.control, so the shape stays the same when the selection changes.
 */
@Composable
internal fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    val semanticModifier = Modifier.semantics(mergeDescendants = false) {
        this.selected = selected
        stateDescription = if (selected) "已选" else "未选"
    }
    if (selected) {
        Button(
            onClick = onClick,
            modifier = semanticModifier,
            shape = AppShapes.control,
        ) { Text(label) }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = semanticModifier,
            shape = AppShapes.control,
        ) { Text(label) }
    }
}

@Composable
internal fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier,
    )
}

@Composable
internal fun HintText(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
) {
    // A single-line, full-width text field. When placeholder is empty, the placeholder slot
    // renders nothing.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { if (placeholder.isNotEmpty()) Text(placeholder) },
        singleLine = true,
    )
}

/**
 * Only the Checkbox handles taps; the label Text beside it has no click handler of its own.
 */
@Composable
internal fun LabeledCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(text)
    }
}
