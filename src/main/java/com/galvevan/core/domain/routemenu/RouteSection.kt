package com.galvevan.core.domain.routemenu

/** 一条产线下的一段管段。 */
data class RouteSection(
    val id: String,
    val label: String,
    /** 副标题/备注，可空。 */
    val subtitle: String? = null,
)
