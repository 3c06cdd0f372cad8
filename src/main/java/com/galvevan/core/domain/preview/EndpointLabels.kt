package com.galvevan.core.domain.preview

/** Nazwy dwóch końców odcinka (start/end). */
data class EndpointLabels(
    val start: String?,
    val end: String?,
)
