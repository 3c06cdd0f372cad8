/*
 * Pairs a route string with a display label and vector icon.
 */
package com.galvevan.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class AppIndexItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
