/*
 * Provides the body of the release-notes navigation destination. It subscribes to the version
 * check controller's status and notes, starts one version check when the destination enters
 * composition, and passes both values with their callbacks to ReleaseNotesGuideContent inside
 * PageGuideHost. Each new status or notes value recomposes the guide content with the latest pair.
 */
package com.galvevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.GuidePage
import com.galvevan.app.ui.guide.PageGuideHost
import com.svenjacobs.reveal.RevealCanvasState

/**
 * Release-notes page route. Collects the version status and the release notes from the version
 * check controller and shows them inside the release-notes page guide.
 */
internal class ReleaseNotesRoute(
    private val container: AppContainer,
    private val revealCanvasState: RevealCanvasState,
    private val onBack: () -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // LocalContext can only be read during composition, so it is captured here for later use
    // inside the openUrl click callback.
    val context = LocalContext.current
    val status by container.versionCheckController.status.collectAsState()
    val notes by container.versionCheckController.notes.collectAsState()
    // Keyed on Unit, this check runs once each time the destination enters composition and is
    // cancelled if the destination leaves first. Recomposition does not run it again.
    LaunchedEffect(Unit) { container.versionCheckController.check() }
    PageGuideHost(
      page = GuidePage.ReleaseNotes,
      controller = container.guideController,
      revealCanvasState = revealCanvasState,
    ) { guide ->
      ReleaseNotesGuideContent(
        guide = guide,
        status = status,
        notes = notes,
        checkVersion = { container.versionCheckController.check() },
        openUrl = { url -> openExternalUrl(context, url) },
        onBack = onBack,
      )
    }
  }
}
