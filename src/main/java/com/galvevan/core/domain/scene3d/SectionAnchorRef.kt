package com.galvevan.core.domain.scene3d

/** 剖面锚点引用：管段名与可选里程（米）。 */
data class SectionAnchorRef(
    val segmentName: String,
    val chainageM: Double? = null,
)
