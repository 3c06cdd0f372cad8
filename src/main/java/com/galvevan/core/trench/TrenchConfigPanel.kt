/*
 * Floating card that edits the N-trench config of one segment. It loads the stored config through
 * TrenchStore when the area or segment changes, keeps the edits as text, and on save parses them
 * back into a TrenchConfig and writes it with TrenchStore.save before closing.
 */
package com.galvevan.core.trench

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvevan.core.ui.components.BlueprintButton
import com.galvevan.core.ui.components.BlueprintButtonVariant
import com.galvevan.core.ui.components.BlueprintCard
import com.galvevan.core.ui.components.BlueprintTextField
import com.galvevan.core.ui.theme.BlueprintPalette

/** N-trench 配置面板：编辑 [areaName] 下 [segmentName] 的线条数、间距、偏移与坑号。 */
@Composable
fun TrenchConfigPanel(
    areaName: String,
    segmentName: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val stored = remember(areaName, segmentName) { TrenchStore.load(context, areaName, segmentName) }
    var count by remember(stored) { mutableStateOf(stored.count.toString()) }
    var spacing by remember(stored) { mutableStateOf(stored.spacing.toString()) }
    var offsets by remember(stored) { mutableStateOf(stored.offsets.joinToString(", ")) }
    var trenchNo by remember(stored) { mutableStateOf(stored.trenchNo) }

    BlueprintCard(modifier.widthIn(max = 360.dp)) {
        Text(
            "沟槽配置 · $segmentName",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = BlueprintPalette.ink,
        )
        BlueprintTextField(trenchNo, { trenchNo = it }, "坑号", Modifier.fillMaxWidth())
        BlueprintTextField(count, { count = it }, "线条数", Modifier.fillMaxWidth())
        BlueprintTextField(spacing, { spacing = it }, "间距（米）", Modifier.fillMaxWidth())
        BlueprintTextField(
            offsets, { offsets = it }, "偏移（米，逗号分隔）", Modifier.fillMaxWidth(),
            placeholder = "留空则按间距对称",
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            BlueprintButton("关闭", onClose, variant = BlueprintButtonVariant.Secondary)
            BlueprintButton("保存", onClick = {
                // 无法解析的数字沿用已存值；偏移个数与线条数不符时按间距生成对称偏移。
                val n = count.trim().toIntOrNull() ?: stored.count
                val s = spacing.trim().toDoubleOrNull() ?: stored.spacing
                val parsed = offsets.split(',', '，').mapNotNull { it.trim().toDoubleOrNull() }
                val offs = parsed.takeIf { it.size == n } ?: (0 until n).map { i -> (i - (n - 1) / 2.0) * s }
                TrenchStore.save(context, areaName, segmentName, TrenchConfig(n, s, offs, trenchNo))
                onClose()
            })
        }
    }
}
