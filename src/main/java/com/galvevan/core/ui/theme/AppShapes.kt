/*
 * Defines shared corner-shape tokens, and AppMaterialShapes reuses control, micro and large to
 * fill the Material3 shape slots.
 */
package com.galvevan.core.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// 앱 공통 모서리 모양 토큰.
//
// - large (12dp)
// - control (8dp)
// - micro (6dp)
// - tiny (4dp)
// - full: 원형(pill) 모양.
object AppShapes {
  val large = RoundedCornerShape(12.dp)
  val control = RoundedCornerShape(8.dp)
  val micro = RoundedCornerShape(6.dp)
  val tiny = RoundedCornerShape(4.dp)
  /**
   * CircleShape rounds every corner by 50 percent, so full gives a pill or circle at any size.
   */
  val full: RoundedCornerShape = CircleShape
}
