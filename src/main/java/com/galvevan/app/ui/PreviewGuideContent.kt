/*
 * Renders the preview screen inside a page guide scope. It passes the guide targeter, the shared
 * inline edit session and a navigation callback that opens a segment in modeling. The view model
 * and edit session are supplied by the caller rather than created here.
 */
package com.galvevan.app.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.galvevan.app.ui.guide.PageGuideScope
import com.galvevan.app.ui.guide.asTargeter
import com.galvevan.feature.modeling.ModelingPreviewEditSession
import com.galvevan.feature.pipeline.preview.PreviewScreen
import com.galvevan.feature.pipeline.preview.PreviewViewModel

internal class PreviewGuideContent(
    private val viewModel: PreviewViewModel,
    private val onBack: () -> Unit,
    private val navController: NavHostController,
    private val inlineEditSession: ModelingPreviewEditSession,
) {
    @Composable
    operator fun invoke(scope: PageGuideScope) {
        // The targeter lets PreviewScreen mark elements that the guide reveals.
        val targeter = scope.asTargeter()
        // Keyed on navController, the callback keeps its identity across recompositions and is
        // rebuilt only when the controller changes.
        val onOpenSegmentInModelingStub =
            remember(navController) {
                { segmentName: String ->
                    navController.navigate(
                        "modeling?segmentName=${Uri.encode(segmentName)}",
                    ) {
                        // The segment name is URI-encoded, so slashes or spaces cannot break the
                        // route, and launchSingleTop avoids stacking a duplicate modeling screen
                        // on top.
                        launchSingleTop = true
                    }
                }
            }
        PreviewScreen(
            viewModel = viewModel,
            onBack = onBack,
            onOpenSegmentInModelingStub = onOpenSegmentInModelingStub,
            editSession = inlineEditSession,
            guideTargeter = targeter,
        )
    }
}
