/*
 * Holds three reusable composable lambdas for the home screen: a settings icon, a bold
 * question-mark label and a records label. Each is created once, on first access to the object,
 * and then shared. None of them takes parameters or reads state, so the same instance can serve as
 * a content slot in every composition.
 */
package com.galvevan.app.ui.index

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvevan.core.ui.theme.BlueprintPalette

// 首页使用的可组合 lambda 单例。
object ComposableSingletonsHomeFieldScreenKt {
  internal val `lambda-1`: @Composable () -> Unit = composableLambdaInstance(
    key = -895896116,
    tracked = false,
    block = @Composable {
      // The icon is fixed at 20 dp and uses the same deep blue as the question mark in lambda-2.
      Icon(
        imageVector = Icons.Filled.Settings,
        contentDescription = "设置",
        modifier = Modifier.size(20.dp),
        tint = BlueprintPalette.blueDeep,
      )
    },
  ) as @Composable () -> Unit

  internal val `lambda-2`: @Composable () -> Unit = composableLambdaInstance(
    key = 943475239,
    tracked = false,
    block = @Composable {
      Text(
        text = "?",
        color = BlueprintPalette.blueDeep,
        fontWeight = FontWeight.Bold,
      )
    },
  ) as @Composable () -> Unit

  // TextButton 的内容。
  internal val `lambda-3`: @Composable RowScope.() -> Unit = composableLambdaInstance(
    key = 1809783630,
    tracked = false,
    block = @Composable fun RowScope.() {
      // The RowScope receiver means this lambda fits only slots that provide a row, such as button
      // content.
      Text(
        text = "巡检记录",
        color = BlueprintPalette.blue,
        fontWeight = FontWeight.SemiBold,
      )
    },
  ) as @Composable RowScope.() -> Unit
}
