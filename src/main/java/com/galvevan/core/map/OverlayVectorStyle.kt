package com.galvevan.core.map

import androidx.compose.ui.graphics.Color

/**
 * OverlayVectorStyle · 叠加层配色。
 */
object OverlayVectorStyle {
    /** 叠加线色 · 半透明白。 */
    val LINE: Color = Color(0xBFFFFFFF)
    /** 水域面填充色 · 低 alpha 浅蓝。 */
    val WATER_FILL: Color = Color(0x59A9C8E2)
}
