/*
 * Turns the status of the direct NTRIP engine and of the server relay engine into one device-level
 * RtkCorrectionStatus. The mode is set by which engine type the status came from, each engine's
 * state enum is mapped one to one, and the detail text and byte count are copied over unchanged.
 */
package com.galvevan.core.device

import com.galvevan.core.rtk.api.CorrectionState
import com.galvevan.core.rtk.api.CorrectionStatus
import com.galvevan.core.rtk.api.NtripState
import com.galvevan.core.rtk.api.NtripStatus

/** 将直接 NTRIP 引擎的状态投影成设备层状态。 */
internal fun NtripStatus.toDeviceStatus(): RtkCorrectionStatus = RtkCorrectionStatus(
    mode = RtkCorrectionMode.DIRECT_NTRIP,
    state = state.toCorrectionState(),
    detail = detail,
    bytesReceived = bytesReceived,
)

/** 将服务端中继引擎的状态投影成设备层状态。 */
internal fun CorrectionStatus.toDeviceStatus(): RtkCorrectionStatus = RtkCorrectionStatus(
    mode = RtkCorrectionMode.SERVER_RELAY,
    state = state.toCorrectionState(),
    detail = detail,
    bytesReceived = bytesReceived,
)

/**
 * DISCONNECTED maps to IDLE and every other value maps to the state of the same name; because the
 * when has no else branch, a new NtripState value will not compile until it is mapped here.
 */
private fun NtripState.toCorrectionState(): RtkCorrectionState = when (this) {
    NtripState.DISCONNECTED -> RtkCorrectionState.IDLE
    NtripState.CONNECTING -> RtkCorrectionState.CONNECTING
    NtripState.STREAMING -> RtkCorrectionState.STREAMING
    NtripState.RECONNECTING -> RtkCorrectionState.RECONNECTING
    NtripState.ERROR -> RtkCorrectionState.ERROR
}

/**
 * This mirrors the NTRIP mapping for the relay engine's CorrectionState, so both sources report
 * the same device-level states.
 */
private fun CorrectionState.toCorrectionState(): RtkCorrectionState = when (this) {
    CorrectionState.DISCONNECTED -> RtkCorrectionState.IDLE
    CorrectionState.CONNECTING -> RtkCorrectionState.CONNECTING
    CorrectionState.STREAMING -> RtkCorrectionState.STREAMING
    CorrectionState.RECONNECTING -> RtkCorrectionState.RECONNECTING
    CorrectionState.ERROR -> RtkCorrectionState.ERROR
}
