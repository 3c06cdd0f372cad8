package com.galvevan.core.domain.routemenu

/** 一段输管管线的描述。 */
data class RouteSectionSpec(
    val id: String,
    val label: String,
    val subtitle: String? = null,
    /** 回路标识，可空。 */
    val circuit: String? = null,
)
