/*
 * Renders the release notes screen from two observed states and wires its version check and
 * repository links to the container and the app context.
 */
package com.galvevan.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.PageGuideScope

internal class ReleaseNotesRoute(
    private val container: AppContainer,
    private val appContext: Context,
    private val onBack: () -> Unit,
    private val versionNotes: State<ReleaseNotes>,
    private val versionStatus: State<VersionStatus>,
) {
    @Composable
    operator fun invoke(guide: PageGuideScope) {
        // Reading each State's value during composition makes this screen recompose whenever the
        // notes or version status change.
        ReleaseNotesScreen(
            versionNotes = versionNotes.value,
            currentVersion = "1.1.9",
            versionStatus = versionStatus.value,
            onCheckVersion = { container.versionCheckController.check() },
            onOpenRepository = { url -> appContext.openInBrowser(url) },
            onBack = onBack,
            guide = guide,
        )
    }
}
