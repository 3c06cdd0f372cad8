/*
 * Renders a shared-trench configuration panel inside a BoxWithConstraints, with a fixed title row,
 * a scrolling body capped in height, and a fixed bottom row. The class keeps no state of its own.
 * Edits to the trench number, pattern, count, spacing and per-pipe offset go out through
 * callbacks, so nothing on screen changes until the caller passes the new value back in through
 * the constructor. The only exception is the cable check set, which is written directly into the
 * shared MutableState that the caller owns.
 */
package com.galvevan.feature.pipeline.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvevan.core.domain.preview.SectionPipe
import com.galvevan.core.domain.preview.TrenchDemoPattern
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Each value parameter is paired with an on-callback, and the callback receives the proposed new
 * value rather than a delta.
 */
class TrenchHierarchyPanelBoxContent(
    private val onDismiss: () -> Unit,
    private val segmentName: String,
    private val lineLabel: String,
    private val trenchNo: String,
    private val onTrenchNo: (String) -> Unit,
    private val pipes: List<SectionPipe>,
    private val startNodeName: String,
    private val endNodeName: String,
    private val pattern: TrenchDemoPattern?,
    private val onPattern: (TrenchDemoPattern?) -> Unit,
    private val count: Int,
    private val onCount: (Int) -> Unit,
    private val spacingM: Double,
    private val onSpacing: (Double) -> Unit,
    private val checkedState: MutableState<Set<String>>,
    private val onOffset: (Int, Double) -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Subtracts the fixed title and bottom rows from the available height, with a floor of
        // 96.dp. For example, if the result would be 60.dp, the body is still allowed 96.dp, so in
        // very short boxes the panel can overflow.
        val panelHeight = (scope.maxHeight - PANEL_CHROME_HEIGHT).coerceAtLeast(96.dp)
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
        ) {
            // 标题栏固定不滚动
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "共沟配置",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                TextButton(
                    onClick = onDismiss,
                ) { Text("关闭") }
            }

            // Column 在可用高度内滚动：
            //  - heightIn(max = panelHeight) 限制 Column 不会超出 BoxWithConstraints 给到的剩余可用高度；
            //  - verticalScroll(rememberScrollState()) 内容超出时竖向滚动。
            Column(
                Modifier.fillMaxWidth()
                    .heightIn(max = panelHeight)
                    .verticalScroll(rememberScrollState()),
            ) {
            Text(
                "$segmentName · 线路 $lineLabel",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // This is a controlled field: typing only calls onTrenchNo, and the text shown is
            // always the trenchNo passed in.
            OutlinedTextField(
                value = trenchNo,
                onValueChange = onTrenchNo,
                label = { Text("共沟编号") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            )
            Spacer(Modifier.height(8.dp))
            Text("排列", style = MaterialTheme.typography.labelLarge)
            // 排列 4 选项横向滚动一排
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            ) {
                // The null pattern is represented by its own chip, and each chip compares against
                // exactly one value, so at most one chip is ever selected.
                FilterChip(
                    selected = pattern == null,
                    onClick = { onPattern(null) },
                    label = { Text("无") },
                )
                FilterChip(
                    selected = pattern == TrenchDemoPattern.PARALLEL,
                    onClick = { onPattern(TrenchDemoPattern.PARALLEL) },
                    label = { Text("平行") },
                )
                FilterChip(
                    selected = pattern == TrenchDemoPattern.STACKED,
                    onClick = { onPattern(TrenchDemoPattern.STACKED) },
                    label = { Text("叠放") },
                )
                FilterChip(
                    selected = pattern == TrenchDemoPattern.MIXED,
                    onClick = { onPattern(TrenchDemoPattern.MIXED) },
                    label = { Text("混合") },
                )
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("根数 $count", style = MaterialTheme.typography.bodyMedium)
                // Decrementing is clamped at 1, so pressing "-" at count 1 sends 1 again instead
                // of 0.
                TextButton({ onCount((count - 1).coerceAtLeast(1)) }) { Text("-") }
                // Incrementing is clamped at 10, so pressing "+" at 10 re-sends 10.
                TextButton({ onCount((count + 1).coerceAtMost(10)) }) { Text("+") }
                Spacer(Modifier.width(12.dp))
                // Locale.US forces a dot as the decimal separator on every device. A binary sum
                // such as 0.4 + 0.2 = 0.6000000000000001 still displays as 0.6.
                Text("间距 ${"%.1f".format(Locale.US, spacingM)} m", style = MaterialTheme.typography.bodyMedium)
                // Steps by 0.2 with a floor of 0.4. For example, 0.5 - 0.2 = 0.3 is raised to 0.4.
                TextButton({ onSpacing((spacingM - 0.2).coerceAtLeast(0.4)) }) { Text("-") }
                // Steps by 0.2 with a ceiling of 2.0. For example, 1.9 + 0.2 = 2.1 is lowered to
                // 2.0.
                TextButton({ onSpacing((spacingM + 0.2).coerceAtMost(2.0)) }) { Text("+") }
            }
            Text(
                "导引：① 选排列 ② 调根数/间距 ③ 对照现场逐根勾选 ④ 实测后标记（当前示例）",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(4.dp))
            // 三维视图，高 170.dp
            Trench3DView(
                pipes = pipes,
                enabled = true,
                startNodeName = startNodeName,
                endNodeName = endNodeName,
                modifier = Modifier.fillMaxWidth().height(170.dp),
            )
            Text(
                "拖动上方三维图可旋转视角；电缆勾选仅影响预览",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text("电缆（勾选仅影响预览）", style = MaterialTheme.typography.labelLarge)
            Column {
                // Rows are keyed by pipe name in the check set, so pipes that share a name also
                // share one checkbox state.
                pipes.forEach { pipe ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Reads checkedState.value during composition, so replacing the set
                        // recomposes these rows.
                        val checked = pipe.name in checkedState.value
                        Checkbox(
                            checked = checked,
                            onCheckedChange = { on ->
                                checkedState.value = if (on) {
                                    // Set addition returns a new set; adding a name that is
                                    // already present leaves the set unchanged.
                                    checkedState.value + pipe.name
                                } else {
                                    // Removing a name that is absent also leaves the set
                                    // unchanged. A new set is always assigned rather than mutated,
                                    // so the state change is observed.
                                    checkedState.value - pipe.name
                                }
                            },
                        )
                        // A null diameterMm shows as "DN-", and depth is always shown with two
                        // decimals, for example 1.5 becomes "1.50 m".
                        Text(
                            "${pipe.name}　DN${pipe.diameterMm ?: "-"} · ${"%.2f".format(Locale.US, pipe.depthM)} m",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Sends the pipe's position in the list plus its proposed offset, moved
                        // left by 0.1 and not clamped. indexOf matches by equality, so for equal
                        // entries the first one's index is sent.
                        TextButton(onClick = { onOffset(pipes.indexOf(pipe), pipe.offsetM - 0.1) }) { Text("←") }
                        // The + flag always shows a sign, so zero displays as "+0.0 m" and -0.1 as
                        // "-0.1 m".
                        Text(
                            "%+.1f m".format(Locale.US, pipe.offsetM),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // This is the mirror step of the left arrow: offset plus 0.1, again
                        // unclamped, for the same list index.
                        TextButton(onClick = { onOffset(pipes.indexOf(pipe), pipe.offsetM + 0.1) }) { Text("→") }
                    }
                }
            }
            } // verticalScroll 容器结束

            // 固定底部操作，不随内容滚动
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // This row sits outside the scroll container, so it stays visible. It is created
                // with enabled = false, so it never invokes onDismiss.
                TextButton(onDismiss, enabled = false) { Text("完成尝试") }
            }
        }
    }
}
