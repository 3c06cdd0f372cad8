package com.galvevan.core.rtk.parse

/** Parsed positional data from a GGA or GNS sentence. */
data class GgaData(
    val utc: String?,
    /** Latitude in signed decimal degrees (south negative), or null if absent. */
    val latDeg: Double?,
    /** Longitude in signed decimal degrees (west negative), or null if absent. */
    val lonDeg: Double?,
    val quality: Int,
    val satellitesUsed: Int?,
    val hdop: Float?,
    /** Altitude above mean sea level, metres. Null when the receiver omitted field 9. */
    val altitudeM: Double?,
)
