/*
 * Computes on-screen marker sizes in pixels for PIN and SPHERE scene elements; the selected state
 * overrides kind and id, and outline sizes always derive from px plus a fixed margin.
 */
package com.galvevan.core.gl

import com.galvevan.core.domain.scene3d.SceneKind

/**
 * 抽象点位元素视觉尺寸（像素）。按 kind + id 区分：SPHERE 中端点（id 以 endpoint: 开头）较大、
 * 普通顶点较小，其余元素用 PIN 尺寸；选中态统一放大。描边外尺寸在此基础上再加一圈。
 */
object NodeMarkerSize {
    const val ENDPOINT_ID_PREFIX = "endpoint:"
    const val PIN_PX: Double = 10.0
    const val SPHERE_ENDPOINT_PX: Double = 12.0
    const val SPHERE_VERTEX_PX: Double = 8.0
    const val SELECTED_PX: Double = 14.0
    const val OUTLINE_EXTRA_PX: Double = 2.0

    /**
     * Selection is checked first, so a selected SPHERE endpoint gets 14, not 12; unselected, the
     * id "endpoint:a" gives 12 and any other SPHERE id gives 8.
     */
    fun px(kind: SceneKind, id: String, selected: Boolean = false): Double = when {
        selected -> SELECTED_PX
        kind == SceneKind.SPHERE -> if (id.startsWith(ENDPOINT_ID_PREFIX)) SPHERE_ENDPOINT_PX else SPHERE_VERTEX_PX
        else -> PIN_PX
    }

    /**
     * Example: an unselected PIN gives 10 + 2 = 12.
     */
    fun outlinePx(kind: SceneKind, id: String, selected: Boolean = false): Double =
        px(kind, id, selected) + OUTLINE_EXTRA_PX

    fun isMarkerKind(kind: SceneKind): Boolean = kind == SceneKind.PIN || kind == SceneKind.SPHERE
}
