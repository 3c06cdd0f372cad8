/*
 * Decides whether the app index bottom bar is composed. Only when both conditions hold does it
 * pass the current route, possibly null, and the selection callback to AppIndexBottomBar.
 * Otherwise it emits nothing.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composable

internal class AppNavBottomBar(
    private val showAppIndex: Boolean,
    private val wideRail: Boolean,
    private val currentRoute: String?,
    private val onSelectAppIndex: (String) -> Unit
) {
    @Composable
    operator fun invoke() {
        // The wide rail shows the app index itself, so the bottom bar is only used without it.
        if (showAppIndex && !wideRail) {
            AppIndexBottomBar(
                currentRoute = currentRoute,
                onSelect = onSelectAppIndex
            )
        }
    }
}
