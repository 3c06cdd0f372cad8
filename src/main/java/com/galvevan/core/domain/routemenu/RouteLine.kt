package com.galvevan.core.domain.routemenu

/**
 * 线路（menu 第二层）。
 */
data class RouteLine(
    val id: String,
    val label: String,
    val sections: List<RouteSection>,
    val subtitle: String? = null,
)
