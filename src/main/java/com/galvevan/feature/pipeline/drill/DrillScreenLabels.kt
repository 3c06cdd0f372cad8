/*
 * Small parts of the drill screen: the top bar's title and back button, the message banner, a line
 * picker row, the panel's button labels, and detectDrillTaps, which picks the line nearest a tap on
 * the map.
 */
package com.galvevan.feature.pipeline.drill

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.core.domain.drill.formatDrillDistance

/** 标题：「现场演练」+ 区域名。 */
@Composable
internal fun DrillScreenTitle(ui: DrillViewModel.UiState) {
    // A blank area name, empty or whitespace only, gives the bare title with no separator.
    Text(if (ui.areaName.isBlank()) "现场演练" else "现场演练 · ${ui.areaName}")
}

/** 返回按钮。 */
@Composable
internal fun DrillScreenBack(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

/** 提示条：文案 +「知道了」（清除提示）。 */
@Composable
internal fun DrillScreenMessage(message: String, viewModel: DrillViewModel) {
    Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the text all remaining width, so the dismiss button stays at the row's
        // end.
        Text(message, modifier = Modifier.weight(1f), color = Color(0xFFE65100), fontSize = 12.sp)
        // Clearing goes through the view model, which owns the message.
        TextButton(onClick = viewModel::clearMessage) { Text("知道了", fontSize = 12.sp) }
    }
}

/** 线路列表的一行：名称、总长与管段数，点按选中。 */
@Composable
internal fun LinePickerItem(line: DrillViewModel.LineOption, onPick: (String) -> Unit) {
    // clickable comes before padding, so the padded area is also part of the touch target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onPick(line.key) }
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(line.displayName, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        // The segment count is the number of names in segmentNames.
        Text(
            "全长 ${formatDrillDistance(line.totalM)} · ${line.segmentNames.size} 段",
            color = Color(0xFF78909C),
            fontSize = 11.sp,
        )
    }
}

/**
 * Fixed label texts for the drill panel's buttons, one composable per action.
 */
@Composable internal fun StartLabel() = Text("开始")
@Composable internal fun PauseLabel() = Text("暂停")
@Composable internal fun ResumeLabel() = Text("继续")
@Composable internal fun ResetLabel() = Text("重新定位起点")
@Composable internal fun EndLabel() = Text("结束")
@Composable internal fun ReselectLabel() = Text("重新选线")

/**
 * 地图轻触选线：把点按位置换算到世界坐标，取距离最近的线路；
 * 屏幕距离在 [hitPx] 以内才选中。每次点按都经 [onTap] 交回给调用方。
 */
internal suspend fun PointerInputScope.detectDrillTaps(
    transform: MapTransform,
    ui: DrillViewModel.UiState,
    onPickLine: (String) -> Unit,
    hitPx: Float,
    lastTap: Offset?,
    onTap: (Offset) -> Unit,
) {
    // detectTapGestures keeps handling taps until the pointer scope is cancelled; onTap gets every
    // tap, even one that selects no line.
    detectTapGestures { tap ->
        onTap(tap)
        val world = transform.toWorld(tap)
        // With no lines the tap ends here and nothing is picked.
        val nearest = ui.lines.minByOrNull { distanceToPolyline(it.points, world) } ?: return@detectTapGestures
        // Distance is taken in world units and multiplied by transform.scale to get screen pixels;
        // a world distance of 2 at scale 10 is 20 px, so the line is picked only when hitPx is at
        // least 20.
        if (distanceToPolyline(nearest.points, world) * transform.scale <= hitPx) onPickLine(nearest.key)
    }
}
