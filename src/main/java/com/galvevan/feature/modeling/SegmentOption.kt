package com.galvevan.feature.modeling

import com.galvevan.core.domain.entity.Medium

/** Option describing one segment: its id, display name, medium and length. */
data class SegmentOption(
    val id: String,
    val name: String,
    val medium: Medium,
    val lengthM: Double,
    val corrected: Boolean,
    val zeroLength: Boolean = false,
)
