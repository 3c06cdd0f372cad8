/*
 * Defines shared corner-shape tokens, and AppMaterialShapes reuses Control, Micro and Large to
 * fill the Material3 shape slots.
 */
package com.galvevan.core.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// 앱 공통 모서리 모양 토큰.
//
// - Large (12dp)
// - Control (8dp)
// - Micro (6dp)
// - Tiny (4dp)
// - Full: 원형(pill) 모양.
object AppShapes {
  val Large = RoundedCornerShape(12.dp)
  val Control = RoundedCornerShape(8.dp)
  val Micro = RoundedCornerShape(6.dp)
  val Tiny = RoundedCornerShape(4.dp)
  /**
   * CircleShape rounds every corner by 50 percent, so Full gives a pill or circle at any size.
   */
  val Full: RoundedCornerShape = CircleShape
}
