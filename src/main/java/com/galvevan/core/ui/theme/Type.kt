/*
 * Holds the app's type scale and the numeric face. GalveVanTheme hands typography to MaterialTheme,
 * and asNumeric restyles any TextStyle for digit runs (coordinates, times, counts) so columns of
 * figures line up.
 */
package com.galvevan.core.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

// 全局字体默认值。
object AppTypographyDefaults {
  /** Material3 的默认字号层级。 */
  val typography = Typography()

  /** 数字用等宽字体，使各行数字对齐。 */
  val numericFontFamily: FontFamily = FontFamily.Monospace
}

/** 数字样式：等宽字体 + 等宽数字（tnum）。 */
fun TextStyle.asNumeric(): TextStyle =
  copy(fontFamily = AppTypographyDefaults.numericFontFamily, fontFeatureSettings = "tnum")
