/*
 * The home screen's tool buttons over the map: standards search, the more-tools group that opens
 * data and sync, self-check and RTK configuration, and the release notes, which show when the
 * version check found a newer release. Each is a target of the home guide.
 */
package com.galvevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.HomeGuideScope
import com.galvevan.app.ui.guide.HomeGuideStep
import com.galvevan.core.ui.components.BlueprintButton
import com.galvevan.core.ui.components.BlueprintButtonVariant

@Composable
internal fun BoxScope.HomeToolsOverlay(container: AppContainer, navController: NavHostController, guide: HomeGuideScope) {
    val status by container.versionCheckController.status.collectAsState()
    var moreOpen by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.align(Alignment.CenterEnd).padding(end = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.End,
    ) {
        BlueprintButton(
            text = "标准检索",
            onClick = { navController.navigate("standards") },
            modifier = guide.target(HomeGuideStep.Standards),
            variant = BlueprintButtonVariant.Secondary,
        )
        BlueprintButton(
            text = if (moreOpen) "收起工具" else "更多工具",
            onClick = { moreOpen = !moreOpen },
            modifier = guide.target(HomeGuideStep.MoreTools),
            variant = BlueprintButtonVariant.Secondary,
        )
        if (moreOpen) {
            BlueprintButton(text = "数据与同步", onClick = { navController.navigate("data") }, variant = BlueprintButtonVariant.Text)
            BlueprintButton(text = "设备自检", onClick = { navController.navigate("selfcheck") }, variant = BlueprintButtonVariant.Text)
            BlueprintButton(text = "RTK 连接配置", onClick = { navController.navigate("rtkconfig") }, variant = BlueprintButtonVariant.Text)
        }
        BlueprintButton(
            text = if (status is VersionStatus.UpdateAvailable) "更新说明 · 有新版本" else "更新说明",
            onClick = { navController.navigate("releasenotes") },
            modifier = guide.target(HomeGuideStep.ReleaseNotes),
            variant = BlueprintButtonVariant.Secondary,
        )
    }
}
