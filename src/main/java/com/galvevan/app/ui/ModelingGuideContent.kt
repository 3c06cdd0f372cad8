/*
 * Renders the modeling screen as a page guide's body, using a view model from the caller and
 * passing the guide's targeter so guide steps can point at screen elements.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composable
import com.galvevan.app.ui.guide.PageGuideScope
import com.galvevan.app.ui.guide.asTargeter
import com.galvevan.feature.modeling.ModelingScreen
import com.galvevan.feature.modeling.ModelingViewModel

/**
 * Inner body of the modeling page's guide content: shows [ModelingScreen] with the guide's targeter.
 */
@Composable
fun ModelingGuideContent(
    guide: PageGuideScope,
    viewModel: ModelingViewModel,
    onBack: () -> Unit,
) {
    ModelingScreen(
        viewModel = viewModel,
        onBack = onBack,
        guideTarget = guide.asTargeter(),
    )
}
