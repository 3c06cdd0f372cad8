package com.galvevan.feature.modeling

/** A connect candidate awaiting user confirmation. */
data class PendingConnect(
    val currentEndpoint: Endpoint,
    val targetSegmentId: String,
    val targetName: String,
    val targetEndpoint: Endpoint,
    val distanceM: Double,
    val thresholdM: Double,
)
