/*
 * Passes the self-check view model, back callback and page-guide scope straight through to
 * SelfCheckScreen, adding no state or logic of its own.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composable
import com.galvevan.app.ui.guide.PageGuideScope

/** The self-check route's guide content: shows [SelfCheckScreen] with the page-guide scope. */
@Composable
internal fun SelfCheckPageContent(
    viewModel: SelfCheckViewModel,
    onBack: () -> Unit,
    guide: PageGuideScope,
) {
    SelfCheckScreen(
        viewModel = viewModel,
        onBack = onBack,
        scope = guide,
    )
}
