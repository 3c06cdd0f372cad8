package com.galvevan.core.rtk.parse

/** Parsed data from one GSV sentence. Multi-part GSVs are linked by total/number. */
data class GsvData(
    val totalMessages: Int?,
    val messageNumber: Int?,
    val satellitesInView: Int?,
    val satellites: List<GsvSatellite>,
)
