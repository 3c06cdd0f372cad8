package com.galvevan.core.rtk.parse

/**
 * Decoded position fields.
 */
data class UnicorePvt(
    val posType: String?,
    val latDeg: Double?,
    val lonDeg: Double?,
    val heightM: Double?,
    /** posType present AND not one of {NONE, INVALID, ""} (case-insensitive). */
    val valid: Boolean,
)
