/*
 * Holds a single shared row-scoped composable lambda that renders the "返回" text label in the
 * palette's deep blue colour.
 */
package com.galvevan.core.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.galvevan.core.ui.theme.BlueprintPalette

internal object ComposableSingletonsBlueprintSurfaces2 {
  val lambda2: @Composable RowScope.() -> Unit = {
    Text(text = "返回", color = BlueprintPalette.blueDeep)
  }
}
