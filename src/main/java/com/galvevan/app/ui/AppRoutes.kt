/*
 * The sixteen destinations AppNavContent declares, each joining its route or destination class
 * with the scope and back-stack entry the NavHost composes it in (the entry is the owner the
 * NavHost provides to its content).
 */
package com.galvevan.app.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvevan.app.AppContainer
import com.svenjacobs.reveal.RevealCanvasState

@Composable
private fun currentEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

@Composable
internal fun AnimatedContentScope.homeRoute(container: AppContainer, revealCanvasState: RevealCanvasState, navController: NavHostController) =
    HomeGuideContent(container, revealCanvasState, navController)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.searchPreviewRoute(container: AppContainer, revealCanvasState: RevealCanvasState, onBack: () -> Unit, navController: NavHostController) =
    SearchPreviewRoute(container, revealCanvasState, onBack, navController)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.drillRoute(container: AppContainer, revealCanvasState: RevealCanvasState, onBack: () -> Unit) =
    DrillRoute(container, revealCanvasState, onBack, this, currentEntry())

@Composable
internal fun AnimatedContentScope.modelingRoute(container: AppContainer, revealCanvasState: RevealCanvasState, onBack: () -> Unit) =
    ModelingDestination(container, revealCanvasState, onBack)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.inspectionWorkRoute(container: AppContainer, revealCanvasState: RevealCanvasState, onBack: () -> Unit, navController: NavHostController) =
    InspectionWorkDestination(container, revealCanvasState, onBack, navController)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.pipelineRoute(container: AppContainer, revealCanvasState: RevealCanvasState, onBack: () -> Unit, navController: NavHostController) =
    PipelineRouteContent(container, revealCanvasState, onBack, navController)(this, currentEntry())

@Composable
internal fun previewRoute(container: AppContainer, revealCanvasState: RevealCanvasState, onBack: () -> Unit, navController: NavHostController) =
    PreviewDestinationContent(container, revealCanvasState, onBack, navController)

@Composable
internal fun AnimatedContentScope.topologyRoute(container: AppContainer, revealCanvasState: RevealCanvasState, onBack: () -> Unit, navController: NavHostController) =
    TopologyRoute(container, revealCanvasState, onBack, navController)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.inspectionRoute(container: AppContainer, revealCanvasState: RevealCanvasState, onBack: () -> Unit, context: Context) =
    InspectionRoute(container, revealCanvasState, onBack, context)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.dataRoute(container: AppContainer, revealCanvasState: RevealCanvasState, onBack: () -> Unit) =
    DataManagementDestination(container, revealCanvasState, onBack)(this, currentEntry())

@Composable
internal fun standardsRoute(container: AppContainer, revealCanvasState: RevealCanvasState, onBack: () -> Unit) =
    StandardsRoute(container, revealCanvasState, onBack)

@Composable
internal fun settingsRoute(container: AppContainer, revealCanvasState: RevealCanvasState, onBack: () -> Unit, navController: NavHostController) =
    SettingsRoute(container, revealCanvasState, onBack, navController)

@Composable
internal fun AnimatedContentScope.selfCheckRoute(container: AppContainer, revealCanvasState: RevealCanvasState, onBack: () -> Unit) =
    SelfCheckRoute(container, revealCanvasState, onBack)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.rtkConfigRoute(container: AppContainer, revealCanvasState: RevealCanvasState, onBack: () -> Unit) =
    RtkConfigRoute(container, revealCanvasState, onBack)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.releaseNotesRoute(container: AppContainer, revealCanvasState: RevealCanvasState, onBack: () -> Unit) =
    ReleaseNotesRoute(container, revealCanvasState, onBack)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.arRoute(container: AppContainer, revealCanvasState: RevealCanvasState, onBack: () -> Unit, navController: NavHostController) =
    ArRoute(container, revealCanvasState, onBack, navController)(this, currentEntry())
