/*
 * The RTK session engine's published state: whether a lifecycle runs, the channel and link, the
 * latest signal, correction and recorder status, the session's ENU origin, the calibration mode
 * and the latest pose. Before start it holds the placeholders.
 */
package com.galvevan.core.device

import com.galvevan.core.domain.geo.GeoPoint
import com.galvevan.core.rtk.api.RtkLinkState
import com.galvevan.core.rtk.api.RtkSignal
import com.galvevan.core.rtk.record.RecorderStatus

/** Snapshot of one RTK session, published by [RtkSessionEngine.state]. */
data class SessionState(
    val running: Boolean = false,
    val channel: RtkChannelStatus = RtkChannelStatus.PLACEHOLDER,
    val linkState: RtkLinkState = RtkLinkState.SEARCHING,
    /** Null until the first fix or gap is published. */
    val signal: RtkSignal? = null,
    val correction: RtkCorrectionStatus = RtkCorrectionStatus.NONE,
    val recorder: RecorderStatus = RecorderStatus(),
    /** Geo point of the lifecycle's first fix; the ENU frame of [pose] is relative to it. */
    val origin: GeoPoint? = null,
    val calibration: CalibrationStatus = CalibrationStatus.INACTIVE,
    val pose: SessionPose? = null,
)
