/*
 * The launcher. It sets the root composable: the theme, the reveal canvas the guides draw on, the
 * navigation graph with its index bar or rail, the home tools overlay, and the launch version
 * check whose forced update lays an overlay over everything. Links open in the browser.
 */
package com.galvevan.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.galvevan.app.ui.AppNavContent
import com.galvevan.app.ui.ForceUpdateOverlay
import com.galvevan.app.ui.VersionCheckJob
import com.galvevan.app.ui.isAppIndexRoute
import com.galvevan.app.ui.openExternalUrl
import com.galvevan.app.ui.resolveForceUpdatePlan
import com.galvevan.core.ui.theme.GalveVanTheme
import com.svenjacobs.reveal.RevealCanvas
import com.svenjacobs.reveal.rememberRevealCanvasState

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as GalveVanApplication).container
        setContent { GalveVanRoot(container, this) }
    }
}

@Composable
internal fun GalveVanRoot(container: AppContainer, context: Context) {
    GalveVanTheme {
        val revealCanvasState = rememberRevealCanvasState()
        val navController = rememberNavController()
        val entry by navController.currentBackStackEntryAsState()
        // The modeling route carries its query in the pattern; the index compares the plain path.
        val currentRoute = entry?.destination?.route?.substringBefore('?') ?: "home"
        val status by container.versionCheckController.status.collectAsState()
        LaunchedEffect(Unit) { VersionCheckJob(container).run() }
        val openUrl: (String) -> Unit = { url -> openExternalUrl(context, url) }
        RevealCanvas(revealCanvasState) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                AppNavContent(
                    showAppIndex = isAppIndexRoute(currentRoute),
                    currentRoute = currentRoute,
                    onSelectAppIndex = { route ->
                        navController.navigate(route) {
                            popUpTo("home")
                            launchSingleTop = true
                        }
                    },
                    navController = navController,
                    container = container,
                    revealCanvasState = revealCanvasState,
                    onBack = { navController.popBackStack() },
                    context = context,
                )
            }
            resolveForceUpdatePlan(status)?.let { plan ->
                ForceUpdateOverlay(plan = plan, currentVersion = BuildConfig.VERSION_NAME, onOpenUrl = openUrl)
            }
        }
    }
}
