/*
 * Holds an empty row-scoped composable lambda that is shared wherever a row slot should render
 * nothing.
 */
package com.galvevan.core.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// 零捕获的 @Composable lambda，以单例缓存复用同一实例
internal object ComposableSingletonsBlueprintSurfaces1 {
  val lambda1: @Composable RowScope.() -> Unit = {
    // 空内容
  }
}
