/*
 * Fills the page-guide content slot with the AR screen. Given the guide scope, it renders ArScreen
 * with the shared model, turns each open callback into navigation to a fixed route, and lets the
 * screen highlight targets and restart the guide through that scope.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galvevan.app.ui.guide.PageGuideScope
import com.galvevan.app.ui.guide.asTargeter
import com.galvevan.feature.arview.ArScreen
import com.galvevan.feature.arview.ArViewModel

/** Shows [ArScreen] inside the AR page guide and wires its navigation callbacks. */
internal class ArGuideContent(
    private val model: ArViewModel,
    private val onBack: () -> Unit,
    private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(guide: PageGuideScope) {
    ArScreen(
        model = model,
        onBack = onBack,
        onOpenTopology = { navController.navigate("topology") },
        onOpenPreview = { navController.navigate("preview") },
        targeter = guide.asTargeter(),
        onStartGuide = { guide.start() },
        onOpenSelfCheck = { navController.navigate("selfcheck") },
    )
  }
}
