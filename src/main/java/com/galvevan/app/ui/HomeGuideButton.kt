/*
 * Shows a guide-start icon button only when a guide scope is given, and disables it while that
 * guide is already active.
 */
package com.galvevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import com.galvevan.app.ui.guide.HomeGuideScope

@Composable
internal fun RowScope.HomeGuideButton(guide: HomeGuideScope?) {
    if (guide != null) {
        IconButton(onClick = { guide.start() }, enabled = !guide.isActive) {
            HomeGuideIcon()
        }
    }
}

@Composable
private fun HomeGuideIcon() {
    Icon(Icons.AutoMirrored.Filled.Help, contentDescription = "首页使用说明")
}
