/*
 * Lays out the main screen as a Material 3 Scaffold holding a bottom bar, an optional side index
 * rail with a 1dp divider, and a NavHost that maps string routes to route composables. The
 * wide-rail flag is computed once from the BoxWithConstraints size and given to both the bottom
 * bar and the rail check, so both follow the same measurement. Every destination receives the
 * shared container and reveal canvas state. Most also get onBack, and some get the navController.
 * The NavHost fills whatever width the rail leaves.
 */
package com.galvevan.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.galvevan.app.AppContainer
import com.galvevan.core.ui.theme.BlueprintPalette
import com.svenjacobs.reveal.RevealCanvasState

/**
 * Must run inside a BoxWithConstraints, because the rail decision reads its maxWidth and
 * maxHeight. For example, 800x400 dp gives a rail; 700x900 dp (portrait) and 500x300 dp (under 600
 * wide) do not.
 */
@Composable
internal fun BoxWithConstraintsScope.AppNavContent(
    showAppIndex: Boolean,
    currentRoute: String,
    onSelectAppIndex: (String) -> Unit,
    navController: NavHostController,
    container: AppContainer,
    revealCanvasState: RevealCanvasState,
    onBack: () -> Unit,
    context: Context,
) {
    // The side rail is only shown on wide, landscape layouts.
    val innerWideRail = maxWidth >= 600.dp && maxWidth > maxHeight
    // Zero contentWindowInsets keep the Scaffold from adding system bar insets to innerPadding, so
    // the padding applied to the Row accounts only for the bottom bar.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            AppNavBottomBar(
                showAppIndex = showAppIndex,
                wideRail = innerWideRail,
                currentRoute = currentRoute,
                onSelectAppIndex = onSelectAppIndex,
            )()
        },
        containerColor = BlueprintPalette.paper,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Both conditions are needed: a wide layout with showAppIndex false shows no rail, and
            // the 1dp divider is drawn only together with the rail.
            if (showAppIndex && innerWideRail) {
                AppIndexRail(currentRoute = currentRoute, onSelectAppIndex = onSelectAppIndex)
                Box(
                    Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(BlueprintPalette.outline),
                )
            }
            // weight(1f) gives the NavHost all the width left after the rail and divider, or the
            // full row when they are absent. startDestination must match one of the routes
            // declared below, or building the graph fails.
            NavHost(
                navController = navController,
                startDestination = "home",
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            ) {
                // Navigate calls must use these exact route strings; navigating to an undeclared
                // route throws.
                composable("home") { homeRoute(container, revealCanvasState, navController) }
                composable("searchpreview") {
                    searchPreviewRoute(
                        container,
                        revealCanvasState,
                        onBack,
                        navController,
                    )
                }
                composable("drill") { drillRoute(container, revealCanvasState, onBack) }
                // segmentId and segmentName are optional query arguments that default to null.
                // Both plain "modeling" and "modeling?segmentId=42&segmentName=Main" reach this
                // destination, and in the first case both arguments read as null.
                composable(
                    route = "modeling?segmentId={segmentId}&segmentName={segmentName}",
                    arguments = listOf(
                        navArgument("segmentId") { type = NavType.StringType; nullable = true; defaultValue = null },
                        navArgument("segmentName") { type = NavType.StringType; nullable = true; defaultValue = null },
                    ),
                ) { modelingRoute(container, revealCanvasState, onBack) }
                composable("inspectionwork") {
                    inspectionWorkRoute(
                        container,
                        revealCanvasState,
                        onBack,
                        navController,
                    )
                }
                composable("pipeline") {
                    pipelineRoute(
                        container,
                        revealCanvasState,
                        onBack,
                        navController,
                    )
                }
                composable("preview") {
                    previewRoute(
                        container,
                        revealCanvasState,
                        onBack,
                        navController,
                    )
                }
                composable("topology") {
                    topologyRoute(
                        container,
                        revealCanvasState,
                        onBack,
                        navController,
                    )
                }
                // This is the only destination handed the Context, and it gets no navController.
                composable("inspection") {
                    inspectionRoute(
                        container,
                        revealCanvasState,
                        onBack,
                        context,
                    )
                }
                composable("data") { dataRoute(container, revealCanvasState, onBack) }
                composable("standards") { standardsRoute(container, revealCanvasState, onBack) }
                composable("settings") {
                    settingsRoute(
                        container,
                        revealCanvasState,
                        onBack,
                        navController,
                    )
                }
                composable("selfcheck") { selfCheckRoute(container, revealCanvasState, onBack) }
                composable("rtkconfig") { rtkConfigRoute(container, revealCanvasState, onBack) }
                composable("releasenotes") { releaseNotesRoute(container, revealCanvasState, onBack) }
                composable("ar") { arRoute(container, revealCanvasState, onBack, navController) }
            }
        }
    }
}
