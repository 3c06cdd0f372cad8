/*
 * Draws the depth control strip from UiState: an occlusion switch and a measure chip side by side,
 * with one status line beneath. The composable keeps no state of its own. It reads depthSupported,
 * occlusionEnabled, measureMode, distanceMm and distanceLowConfidence, and it reports changes only
 * through the two callbacks, so the controls change only after the caller updates UiState.
 */
package com.galvevan.feature.arview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.core.ui.theme.AppShapes
import com.galvevan.core.ui.theme.AppTypographyDefaults

/**
 * Depth controls composable: occlusion switch and distance-measure chip. Both are disabled, with a
 * notice, when the device does not support the Depth API.
 */
@Composable
internal fun DepthControls(
    ui: ArViewModel.UiState,
    onOcclusionChange: (Boolean) -> Unit,
    onMeasureToggle: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label greys out together with the switch, so the whole pair reads as
                // disabled when depth is unsupported.
                Text(
                    text = "深度遮挡",
                    color = if (ui.depthSupported) Color.White else Color(0xFF78909C),
                    fontSize = 13.sp,
                )
                Spacer(Modifier.width(6.dp))
                // The new checked value goes straight to onOcclusionChange, and the switch keeps
                // showing ui.occlusionEnabled until the caller changes it.
                Switch(
                    checked = ui.occlusionEnabled,
                    onCheckedChange = onOcclusionChange,
                    enabled = ui.depthSupported,
                )
            }
            // The chip carries no value: a tap only calls onMeasureToggle, and its selected look
            // mirrors ui.measureMode.
            FilterChip(
                selected = ui.measureMode,
                onClick = onMeasureToggle,
                label = { Text("测距", fontSize = 13.sp) },
                enabled = ui.depthSupported,
                shape = AppShapes.micro,
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Color(0x33FFFFFF),
                    labelColor = Color.White,
                    selectedContainerColor = Color(0xFF1565C0),
                    selectedLabelColor = Color.White,
                    disabledContainerColor = Color(0x1AFFFFFF),
                    disabledLabelColor = Color(0xFF78909C),
                ),
            )
        }
        when {
            // Branch order matters here. Unsupported depth shows this notice even if measureMode
            // is still true, and when neither branch applies nothing is drawn below the row.
            !ui.depthSupported -> Text(
                text = "设备不支持 Depth API：遮挡与测距不可用",
                color = Color(0xFF90A4AE),
                fontSize = 12.sp,
            )
            ui.measureMode -> {
                Spacer(Modifier.height(4.dp))
                val d = ui.distanceMm
                // For example, distanceMm 1234 with low confidence gives "距离 1234 mm（低置信参考值）". A
                // null distance gives the tap prompt whatever the confidence flag says.
                val label = when {
                    d == null -> "点按目标表面测距"
                    ui.distanceLowConfidence -> "距离 $d mm（低置信参考值）"
                    else -> "距离 $d mm"
                }
                // The color follows distanceLowConfidence alone, so the tap prompt also takes
                // 0xFFFFE082 when that flag is set.
                Text(
                    text = label,
                    color = if (ui.distanceLowConfidence) Color(0xFFFFE082) else Color(0xFF80D8FF),
                    fontSize = 13.sp,
                    fontFamily = AppTypographyDefaults.numericFontFamily,
                )
            }
        }
    }
}
