/*
 * Pairs a route string with a display label and vector icon, visible only within this file.
 */
package com.galvevan.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

private data class AppIndexItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
