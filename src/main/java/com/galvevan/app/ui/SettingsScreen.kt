/*
 * Renders the settings page: entries to the self-check, RTK configuration and release-notes pages,
 * then the usage-guide card with the auto-guide switch, play and reset. The page holds no state of
 * its own; every value and action comes from SettingsRoute.
 */
package com.galvevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvevan.app.ui.guide.PageGuideScope
import com.galvevan.app.ui.guide.guideTarget
import com.galvevan.core.ui.components.BlueprintButton
import com.galvevan.core.ui.components.BlueprintButtonVariant
import com.galvevan.core.ui.components.BlueprintCard
import com.galvevan.core.ui.components.BlueprintTopBar
import com.galvevan.core.ui.theme.BlueprintPalette

/**
 * 设置页：自检 / RTK 配置 / 更新说明入口，以及使用导引（自动导引开关、播放、重置已看记录）。
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenSelfCheck: () -> Unit,
    onOpenRtkConfig: () -> Unit,
    onOpenReleaseNotes: () -> Unit,
    guideAutoEnabled: Boolean,
    onGuideAutoEnabledChange: (Boolean) -> Unit,
    onGuidePlay: () -> Unit,
    onGuideReset: () -> Unit,
    guide: PageGuideScope? = null,
) {
    Scaffold(topBar = { BlueprintTopBar(title = "设置", onBack = onBack) }) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BlueprintCard(Modifier.fillMaxWidth()) {
                Text("设备与连接", style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold, color = BlueprintPalette.ink)
                BlueprintButton("设备自检", onClick = onOpenSelfCheck, variant = BlueprintButtonVariant.Secondary)
                BlueprintButton("RTK 配置", onClick = onOpenRtkConfig, variant = BlueprintButtonVariant.Secondary)
                BlueprintButton("更新说明", onClick = onOpenReleaseNotes, variant = BlueprintButtonVariant.Secondary)
            }
            BlueprintCard(Modifier.fillMaxWidth().guideTarget(guide, "set_guide")) {
                Text("使用导引", style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold, color = BlueprintPalette.ink)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("自动播放导引", modifier = Modifier.weight(1f), color = BlueprintPalette.ink2)
                    Switch(
                        checked = guideAutoEnabled,
                        onCheckedChange = onGuideAutoEnabledChange,
                        modifier = Modifier.semantics { contentDescription = "自动播放导引" },
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BlueprintButton("播放导引", onClick = onGuidePlay)
                    BlueprintButton("重置", onClick = onGuideReset, variant = BlueprintButtonVariant.Text)
                }
            }
        }
    }
}
