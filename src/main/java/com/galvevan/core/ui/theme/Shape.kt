package com.galvevan.core.ui.theme

import androidx.compose.material3.Shapes
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Material medium surfaces follow the large card language. */
val AppMaterialShapes = Shapes(
  extraSmall = AppShapes.Control,
  small = AppShapes.Micro,
  medium = AppShapes.Large,
  large = AppShapes.Large,
  extraLarge = RoundedCornerShape(16.dp),
)
