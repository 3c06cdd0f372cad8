/*
 * Draws a card-shaped editing bar entirely from a PreviewEditSnapshot: a title line, a status
 * hint, an optional error line, then a row of five buttons that only forward clicks to the
 * caller's callbacks. The bar keeps no state of its own, so every label and enabled flag is worked
 * out again from the snapshot on each recomposition. The saving flag locks all five buttons at
 * once. Four buttons share the outlined EditBarButton style, while save uses a filled Button.
 */
package com.galvevan.feature.pipeline.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.core.domain.preview.PreviewEditSnapshot
import com.galvevan.core.ui.theme.AppShapes

/**
 * 原位纠偏编辑按钮栏：撤销 / 重做 / 加点开关 / 保存 / 取消。
 *
 * 顶部说明条两槽布局：段名在首行单行截断、长提示给两行重点文案；保存按钮用 [Button] 实心
 * [AppShapes.control] 版式。
 *
 * @param snapshot 状态镜像（段名 / undo-redo / 加点 / 活动 / 保存中 / 错误）。
 * @param onUndo 撤销一步。
 * @param onRedo 重做一步。
 * @param onToggleAdd 切换「加点」模式。
 * @param onSave 保存全段编辑。
 * @param onCancel 取消编辑。
 * @param modifier 外部布局修饰符；内部自适应高度。
 */
@Composable
fun PreviewEditBar(
    snapshot: PreviewEditSnapshot,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onToggleAdd: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // While saving is true, every button below is disabled, so no callback can fire from this bar
    // until the snapshot clears it.
    val busy = snapshot.saving
    Card(modifier = modifier) {
        Column(modifier = Modifier.padding(12.dp)) {
            // A blank segment name shows the loading text instead. One line with an ellipsis keeps
            // a long name from making the card taller.
            Text(
                text = "原位纠偏 · " + snapshot.segmentName.ifBlank { "载入中…" },
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = when {
                    // Branch order matters: saving is checked first, so its hint wins even when
                    // addArmed is also true.
                    busy -> "保存中…"
                    snapshot.addArmed -> "加点已开启：点地面插点；点手柄仍优先选中手柄"
                    else -> "点按端点选中，拖动改几何；「加点」后点地面插点"
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
            )
            // When message is null, neither the spacer nor the error text is drawn, so the card
            // shrinks. A long error is cut to three lines.
            snapshot.message?.let { msg ->
                Spacer(Modifier.height(4.dp))
                Text(
                    text = msg,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Every child takes weight(1f), so the five buttons split the row width equally
            // whatever their label length.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Undo and redo each depend on their own history flag plus not saving, so each can
                // be disabled independently of the other.
                EditBarButton(
                    label = "撤销",
                    enabled = snapshot.canUndo && !busy,
                    onClick = onUndo,
                    modifier = Modifier.weight(1f),
                )
                EditBarButton(
                    label = "重做",
                    enabled = snapshot.canRedo && !busy,
                    onClick = onRedo,
                    modifier = Modifier.weight(1f),
                )
                // The label and the selected tint both follow addArmed, so the button names the
                // action a tap will take and stays tinted while add mode is on.
                EditBarButton(
                    label = if (snapshot.addArmed) "取消加点" else "加点",
                    enabled = !busy,
                    onClick = onToggleAdd,
                    selected = snapshot.addArmed,
                    modifier = Modifier.weight(1f),
                )
                // Save needs three things together: not saving, an active edit, and at least two
                // geometry points. For example, an active edit with a single point keeps save
                // disabled.
                Button(
                    onClick = onSave,
                    enabled = !busy && snapshot.active && snapshot.geometry.size >= 2,
                    shape = AppShapes.control,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        // 保存中读「保存中」，常态读「保存纠偏」。
                        .semantics {
                            // Screen readers get a fixed phrase here rather than the visible text,
                            // which carries an ellipsis while saving.
                            contentDescription = if (busy) "保存中" else "保存纠偏"
                        },
                ) {
                    Text(if (busy) "保存中…" else "保存")
                }
                EditBarButton(
                    label = "取消",
                    enabled = !busy,
                    onClick = onCancel,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * 底栏辅助按钮（撤销 / 重做 / 加点开关 / 取消）：[OutlinedButton] 版式、[AppShapes.control] 形状，
 * 选中时以 secondaryContainer 为底色；`contentDescription = label`。
 *
 * 文案固定 13sp / maxLines 1 / softWrap false，不换行不撑高。
 */
@Composable
private fun EditBarButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = AppShapes.control,
        colors = if (selected) {
            // Only the container colour is overridden for the selected state; the content and
            // disabled colours keep the outlined defaults.
            ButtonDefaults.outlinedButtonColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
            )
        } else {
            ButtonDefaults.outlinedButtonColors()
        },
        modifier = modifier
            .height(48.dp)
            .semantics { contentDescription = label },
    ) {
        // With no overflow given, a label too wide for its share of the row is clipped rather than
        // wrapped or ellipsized.
        Text(label, maxLines = 1, softWrap = false, fontSize = 13.sp)
    }
}
