/*
 * Shows a vertical wheel of millimetre ticks whose centre row is the current value, shifted live
 * by a vertical drag, and reports the settled change on release. A remembered pixel offset is the
 * only state: drag events add to it, every recomposition turns it into whole ticks to shift the
 * displayed rows, and drag end turns it into a delta for onSettle before resetting it to zero. The
 * wheel never changes value itself, so the caller must apply the delta for the centre to stay on
 * the new value.
 */
package com.galvevan.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvevan.core.ui.theme.AppShapes
import com.galvevan.core.ui.theme.BlueprintPalette
import com.galvevan.core.ui.theme.asNumeric

import kotlin.math.roundToInt

/**
 * 图纸刻度盘的**多行号码滚轮** —— 竖向刻度列表，**中心行即当前值**（高亮），
 * 上下各 [rows]/2 行为邻近刻度（暗、不可点）；纵向拖动滚动刻度，**指停**
 * （松手）即收敛为最近一格，并经 [onSettle] 回传变化量（刻度数 × [stepMm]）。
 *
 * **边界收敛**是调用方职责：[value] 会原样从中心行显示，下方行可能出现负数
 * 刻度（数学正确），调用方自行钳制。长整型毫米。
 */
@Composable
fun BlueprintNumberWheel(
    value: Long,
    onSettle: (Long) -> Unit,
    modifier: Modifier = Modifier,
    /** 每格刻度对应的业务步进（毫米）。 */
    stepMm: Long = 10L,
    /** 可见行数，**必须为奇数**（需含中心行）。 */
    rows: Int = 5,
    accent: Color = BlueprintPalette.blueDeep,
) {
    // An even row count has no single centre row, so composition throws IllegalArgumentException
    // instead of drawing an off-centre wheel.
    require(rows % 2 == 1) { "rows 必须为奇数（需含中心行），实际 $rows" }
    val half = rows / 2
    val density = LocalDensity.current
    // One tick is counted per 26 dp of drag, converted to pixels for the current screen density.
    val rowPx = with(density) { 26.dp.toPx() }

    // 拖动累积的像素偏移：按格高实时换算为整刻度数，决定中心刻度
    var offsetPx by remember { mutableFloatStateOf(0f) }
    // The detector outlives recompositions, so it calls the latest onSettle through this state.
    val currentOnSettle by rememberUpdatedState(onSettle)
    // The sign is flipped so that dragging up gives more ticks. At density 2, rowPx is 52, so a 40
    // px upward drag (offset −40) gives 0.77, which rounds to 1; with value 100 and step 10 the
    // centre shows 110.
    val ticksApplied = (-offsetPx / rowPx).roundToInt()
    val currentCenter = value + ticksApplied * stepMm

    Column(
        modifier = modifier
            .clip(AppShapes.control)
            .background(BlueprintPalette.card)
            .border(1.dp, BlueprintPalette.outlineVariant, AppShapes.control)
            .pointerInput(rowPx, stepMm) {
                // The detector restarts when rowPx or stepMm changes. Because start and cancel
                // both zero the offset, an interrupted drag reports nothing.
                detectVerticalDragGestures(
                    onDragStart = { offsetPx = 0f },
                    onVerticalDrag = { change, delta ->
                        change.consume()
                        offsetPx += delta
                    },
                    // 指停：偏移按"四舍五入到最近刻度"落格；settle=0 不回传
                    onDragEnd = {
                        val settle = (-offsetPx / rowPx).roundToInt()
                        offsetPx = 0f
                        if (settle != 0) currentOnSettle(settle * stepMm)
                    },
                    onDragCancel = { offsetPx = 0f },
                )
            }
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Rows above the centre (negative i) show larger values. With 5 rows, centre 110 and step
        // 10, the rows read 130, 120, 110, 100, 90.
        for (i in -half..half) {
            val isCenter = i == 0
            val rowValue = currentCenter - i * stepMm
            Text(
                text = signedMm(rowValue),
                modifier = Modifier
                    .clip(AppShapes.micro)
                    .background(if (isCenter) BlueprintPalette.blue050 else Color.Transparent)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                // 数值字形样式：刻度随拖动跳变
                style = (if (isCenter) MaterialTheme.typography.titleMedium else MaterialTheme.typography.labelMedium).asNumeric(),
                color = if (isCenter) accent else BlueprintPalette.ink4,
                fontWeight = if (isCenter) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}

/** 带符号毫米格式化：+90 / 0 / −90（负号用 U+2212）。 */
private fun signedMm(mm: Long): String =
    when {
        mm > 0 -> "+$mm"
        mm < 0 -> "−${-mm}"
        else -> "0"
    }
