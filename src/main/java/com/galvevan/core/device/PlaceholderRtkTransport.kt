/*
 * Provides an RTK transport that can never carry data: open and write always return failures, the
 * line and event flows complete without emitting, and the state stays CLOSED.
 */
package com.galvevan.core.device

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.RtkLine
import com.galvevan.core.rtk.api.RtkTransport
import com.galvevan.core.rtk.api.TransportConfig
import com.galvevan.core.rtk.api.TransportEvent
import com.galvevan.core.rtk.api.TransportKind
import com.galvevan.core.rtk.api.TransportState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

class PlaceholderRtkTransport(
    private val reason: String = "RTK 通道未接入（WP2 接真实 USB/蓝牙通道）",
) : RtkTransport {

    override val kind: TransportKind = TransportKind.PLACEHOLDER
    private val _state = MutableStateFlow(TransportState.CLOSED)
    override val state: StateFlow<TransportState> = _state
    override val lines: Flow<RtkLine> = emptyFlow()
    override val events: Flow<TransportEvent> = emptyFlow()

    /**
     * The failure carries the constructor's reason text under the code DeviceUnavailable, so
     * callers can show why no channel exists.
     */
    override suspend fun open(config: TransportConfig): Outcome<Unit> =
        Outcome.Failure(FailureReason("DeviceUnavailable", reason))

    /**
     * Only resets the state; since nothing ever sets another value, closing repeatedly has no
     * effect.
     */
    override suspend fun close() {
        _state.value = TransportState.CLOSED
    }

    override suspend fun write(bytes: ByteArray): Outcome<Unit> =
        Outcome.Failure(FailureReason("TransportClosed", "RTK 通道未接入"))
}
