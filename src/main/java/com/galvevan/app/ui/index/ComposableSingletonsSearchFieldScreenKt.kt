/*
 * Two row-scoped composable lambdas, each showing a link-style label that ends in a chevron and is
 * drawn in ink3. Each is created once on first access and reused wherever a row content slot
 * accepts it.
 */
package com.galvevan.app.ui.index

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import com.galvevan.core.ui.theme.BlueprintPalette

// 搜索页 TextButton 内容的可组合 lambda 单例。
object ComposableSingletonsSearchFieldScreenKt {
  internal val `lambda-1`: @Composable RowScope.() -> Unit = composableLambdaInstance(
    key = 531315030,
    tracked = false,
    block = @Composable fun RowScope.() {
      Text(
        text = "模拟演练 ›",
        color = BlueprintPalette.ink3,
      )
    },
  ) as @Composable RowScope.() -> Unit

  /**
   * This lambda is styled exactly like lambda-1; only the text differs.
   */
  internal val `lambda-2`: @Composable RowScope.() -> Unit = composableLambdaInstance(
    key = -147980339,
    tracked = false,
    block = @Composable fun RowScope.() {
      Text(
        text = "管线数据 ›",
        color = BlueprintPalette.ink3,
      )
    },
  ) as @Composable RowScope.() -> Unit
}
