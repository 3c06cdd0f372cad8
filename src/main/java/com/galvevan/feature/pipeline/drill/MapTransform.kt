/*
 * Converts world points to screen pixels and back with one uniform scale, flipping y so world up
 * is screen up.
 */
package com.galvevan.feature.pipeline.drill

import androidx.compose.ui.geometry.Offset
import com.galvevan.core.domain.drill.Vec2

/** Maps world coordinates to Compose screen pixels and back. */
internal class MapTransform(
    val scale: Double,
    val offsetX: Double,
    val offsetY: Double,
    val minX: Double,
    val maxX: Double,
    val minY: Double,
    val maxY: Double,
) {
    fun toScreen(p: Vec2): Offset =
        Offset((offsetX + p.x * scale).toFloat(), (offsetY - p.y * scale).toFloat())   // 世界 y 上 → 屏幕 y 减小

    /**
     * Inverts toScreen: with scale 2 and offsets (10, 100), screen (16, 90) returns world (3, 5).
     */
    fun toWorld(o: Offset): Vec2 =
        Vec2((o.x - offsetX) / scale, (offsetY - o.y) / scale)   // 逆变换：屏幕坐标 → 世界坐标
}
