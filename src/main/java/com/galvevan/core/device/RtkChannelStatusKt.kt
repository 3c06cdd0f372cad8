/*
 * Translates transport kind and state into the handle-free channel enums and combines them into a
 * status, where a placeholder kind overrides whatever state the transport reports.
 */
@file:JvmName("RtkChannelStatusKt")

package com.galvevan.core.device

import com.galvevan.core.rtk.api.TransportKind
import com.galvevan.core.rtk.api.TransportState

/** Map the transport kind onto the handle-free channel kind. */
fun TransportKind.toRtkChannelKind(): RtkChannelKind = when (this) {
    TransportKind.USB_SERIAL -> RtkChannelKind.USB_SERIAL
    TransportKind.BLUETOOTH_SPP -> RtkChannelKind.BLUETOOTH_SPP
    TransportKind.BLUETOOTH_BLE -> RtkChannelKind.BLUETOOTH_BLE
    TransportKind.PLACEHOLDER -> RtkChannelKind.PLACEHOLDER
}

/** Collapse the `TransportState`s onto the handle-free channel state. */
fun TransportState.toRtkChannelState(): RtkChannelState = when (this) {
    TransportState.CLOSED -> RtkChannelState.IDLE
    // Three in-progress transport states collapse into one CONNECTING, so a status cannot tell a
    // first connect from a reconnect.
    TransportState.OPENING, TransportState.CONNECTING, TransportState.RECONNECTING -> RtkChannelState.CONNECTING
    TransportState.OPEN -> RtkChannelState.CONNECTED
    TransportState.ERROR -> RtkChannelState.FAILED
}

/** Build the channel status; a placeholder transport is always NOT_CONFIGURED. */
fun rtkChannelStatus(
    kind: TransportKind,
    state: TransportState,
    detail: String? = null,
): RtkChannelStatus = if (kind == TransportKind.PLACEHOLDER) {
    // The state argument is ignored here: a placeholder reported as OPEN still yields
    // NOT_CONFIGURED, while detail is kept.
    RtkChannelStatus(RtkChannelKind.PLACEHOLDER, RtkChannelState.NOT_CONFIGURED, detail)
} else {
    RtkChannelStatus(kind.toRtkChannelKind(), state.toRtkChannelState(), detail)
}
