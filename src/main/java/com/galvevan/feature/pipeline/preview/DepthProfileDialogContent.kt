/*
 * Builds the body of a dialog that shows one pipeline line as a longitudinal depth profile, a
 * cross-section around an anchor chainage, or a rotatable 3D trench view. The caller owns the
 * selected tab, the optional demo arrangement pattern and the zoom factor, and passes them in as
 * MutableState, so the choices outlive recomposition. When a demo pattern is set, a section built
 * from demoPipes replaces the nearby-pipe section in the summary, the drawing and the pipe list.
 * Rendering itself is handed to drawDepthProfile, drawCrossSection and Trench3DView.
 */
package com.galvevan.feature.pipeline.preview

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvevan.core.domain.preview.CrossSection
import com.galvevan.core.domain.preview.DepthProfile
import com.galvevan.core.domain.preview.SectionPipe
import com.galvevan.core.domain.preview.TrenchDemoPattern
import java.util.Locale

/**
 * Tab 0 draws the profile, tab 2 the 3D view, and any other tab value the 2D cross-section. When
 * crossSection is null, tabs other than 0 show only the title, the summary and the close button.
 */
@Composable
internal fun DepthProfileDialogContent(
    profile: DepthProfile,
    demoPipes: List<SectionPipe>,
    crossSection: CrossSection?,
    tabState: MutableState<Int>,
    demoPatternState: MutableState<TrenchDemoPattern?>,
    zoomState: MutableState<Float>,
    onDismiss: () -> Unit,
) {
        // These delegated vars write straight back into the caller's states, so a chip, slider or
        // tab click recomposes from the shared state and not from local copies.
        var tab by tabState
        var demoPattern by demoPatternState
        var zoom by zoomState
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Column(modifier = Modifier) {
                // Any tab value other than 0 or 1 gets the 3D title, which matches the
                // fall-through in the drawing branches below.
                Text(
                    when (tab) {
                        0 -> "纵断面 · " + profile.lineLabel
                        1 -> "横断面（共沟）· " + profile.lineLabel
                        else -> "三维排列（共沟）· " + profile.lineLabel
                    },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // itemShape(index, 3) rounds only the outer corners of the first and last of
                    // the three segments, so the indices must stay in step with the tab numbers.
                    SegmentedButton(tab == 0, { tab = 0 }, SegmentedButtonDefaults.itemShape(0, 3)) { Text("纵断面") }
                    SegmentedButton(tab == 1, { tab = 1 }, SegmentedButtonDefaults.itemShape(1, 3)) { Text("横断面") }
                    SegmentedButton(tab == 2, { tab = 2 }, SegmentedButtonDefaults.itemShape(2, 3)) { Text("三维排列") }
                }
            }
            Text(
                when {
                    // The profile summary ignores the demo pattern. "%.0f" rounds the total
                    // length, so 1234.6 m is shown as 1235 m.
                    tab == 0 ->
                        "总长 ${"%.0f".format(Locale.US, profile.totalM)} m · 埋深 ${"%.2f".format(Locale.US, profile.minDepthM)}–${"%.2f".format(Locale.US, profile.maxDepthM)} m · ${profile.spans.size} 段"
                    // The demo pattern is checked before crossSection, so the demo summary also
                    // appears when crossSection is null, even though the drawing branches below
                    // still need a non-null crossSection.
                    demoPattern != null -> {
                        // This temporary section exists only to derive the depth range of the demo
                        // pipes, so its two numeric fields are set to zero.
                        val demo = CrossSection(demoPipes, "示例剖面（待现场填写）", 0.0, 0.0)
                        val tabName = if (tab == 2) "三维排列" else "剖面"
                        "示例$tabName · ${demo.pipes.size} 根 · 埋深 ${"%.2f".format(Locale.US, demo.minDepthM)}–${"%.2f".format(Locale.US, demo.maxDepthM)} m · ${if (tab == 2) "可拖动旋转，待现场实测后替换" else "虚线框内为示例排列，待现场实测后替换"}"
                    }
                    // This summary reports the anchor chainage, the number of nearby pipes, their
                    // depth range and the search radius used to gather them.
                    crossSection != null -> {
                        "断面里程 ${"%.0f".format(Locale.US, crossSection.anchorChainageM)} m · 附近 ${crossSection.pipes.size} 根 · 埋深 ${"%.2f".format(Locale.US, crossSection.minDepthM)}–${"%.2f".format(Locale.US, crossSection.maxDepthM)} m · 搜索半径 ${"%.0f".format(Locale.US, crossSection.radiusM)} m"
                    }
                    else -> "附近无管线"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            if (tab == 0) {
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp),
                ) { drawDepthProfile(profile) }
            } else if (tab == 2 && crossSection != null) {
                // The same substitution as in the summary, so the 3D view and the text describe
                // the same pipes.
                val section = if (demoPattern != null) {
                    CrossSection(demoPipes, "示例剖面（待现场填写）", 0.0, 0.0)
                } else crossSection
                // 排列模式切换：真实（附近管线）/ 共沟 / 错层 / 混合
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chips here leave zoom alone, because the 3D view takes no zoom argument.
                    FilterChip(selected = demoPattern == null, onClick = { demoPattern = null }, label = { Text("附近管线") })
                    FilterChip(selected = demoPattern == TrenchDemoPattern.PARALLEL, onClick = { demoPattern = TrenchDemoPattern.PARALLEL }, label = { Text("共沟") })
                    FilterChip(selected = demoPattern == TrenchDemoPattern.STACKED, onClick = { demoPattern = TrenchDemoPattern.STACKED }, label = { Text("错层") })
                    FilterChip(selected = demoPattern == TrenchDemoPattern.MIXED, onClick = { demoPattern = TrenchDemoPattern.MIXED }, label = { Text("混合") })
                }
                // isDemo tells the view that these pipes are a sample arrangement rather than
                // surveyed data.
                Trench3DView(
                    pipes = section.pipes,
                    isDemo = demoPattern != null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(300.dp),
                )
                Text(
                    "拖动画面可旋转；圆柱沿沟槽方向延伸，位置按埋深与横向偏移排列。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (crossSection != null) {
                // The 2D branch repeats the demo substitution so the canvas and the pipe list
                // below agree with the summary.
                val section = if (demoPattern != null) {
                    CrossSection(demoPipes, "示例剖面（待现场填写）", 0.0, 0.0)
                } else crossSection
                // 剖面模式切换：真实（附近管线）/ 共沟 / 错层 / 混合；切换时缩放复位
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each chip resets zoom to 1 so that a newly chosen arrangement starts
                    // unmagnified.
                    FilterChip(selected = demoPattern == null, onClick = { demoPattern = null; zoom = 1f }, label = { Text("附近管线") })
                    FilterChip(selected = demoPattern == TrenchDemoPattern.PARALLEL, onClick = { demoPattern = TrenchDemoPattern.PARALLEL; zoom = 1f }, label = { Text("共沟") })
                    FilterChip(selected = demoPattern == TrenchDemoPattern.STACKED, onClick = { demoPattern = TrenchDemoPattern.STACKED; zoom = 1f }, label = { Text("错层") })
                    FilterChip(selected = demoPattern == TrenchDemoPattern.MIXED, onClick = { demoPattern = TrenchDemoPattern.MIXED; zoom = 1f }, label = { Text("混合") })
                }
                // 缩放
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "放大",
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The zoom slider is limited to 1–5, so drawCrossSection never receives a
                    // factor below 1.
                    Slider(
                        value = zoom,
                        onValueChange = { zoom = it },
                        valueRange = 1f..5f,
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    )
                    // The label rounds to one decimal, so a zoom of 2.46 is shown as "2.5×".
                    Text(
                        text = ("%.1f×".format(Locale.US, zoom)),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // The canvas is redrawn whenever zoom or the section changes, because both are
                // read inside the draw lambda.
                Canvas(modifier = Modifier.fillMaxWidth().height(240.dp)) { drawCrossSection(section, zoom, demoPattern != null) }
                Spacer(Modifier.height(6.dp))
                // Only the first eight pipes are listed, so the text stays short; any further
                // pipes are still drawn on the canvas.
                for (pipe in section.pipes.take(8)) {
                    // "%+.1f" always shows a sign on the lateral offset, so 1.24 becomes "+1.2"
                    // and -0.5 becomes "-0.5". A null diameter is shown as "DN-".
                    Text(
                        text = "• ${pipe.name}　埋深 ${"%.2f".format(Locale.US, pipe.depthM)} m　横向 ${"%+.1f".format(Locale.US, pipe.offsetM)} m　DN${pipe.diameterMm ?: "-"}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Close only calls onDismiss and leaves the tab, pattern and zoom states as they are,
            // so they carry over if the caller keeps them.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { TextButton(onClick = onDismiss) { Text("关闭") } }
        }
}
