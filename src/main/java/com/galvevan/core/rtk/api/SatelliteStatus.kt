package com.galvevan.core.rtk.api

// ─── Domain models ──────────────────────────────────────────────────────────

data class SatelliteStatus(
    val used: Int?,
    val hdop: Float?,
    val maxCn0: Float? = null,
)
