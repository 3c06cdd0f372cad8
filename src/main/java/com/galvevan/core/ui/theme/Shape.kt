package com.galvevan.core.ui.theme

import androidx.compose.material3.Shapes
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Material medium surfaces follow the large card language. */
val AppMaterialShapes = Shapes(
  extraSmall = AppShapes.control,
  small = AppShapes.micro,
  medium = AppShapes.large,
  large = AppShapes.large,
  extraLarge = RoundedCornerShape(16.dp),
)
