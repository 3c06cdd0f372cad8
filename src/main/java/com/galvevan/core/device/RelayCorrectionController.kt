/*
 * Adapts a relay correction source to the device-level correction controller. Correction bytes
 * pass straight through, status values are mapped to the device status type, and start connects
 * using the config fixed at construction.
 */
package com.galvevan.core.device

import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.RelayConfig
import com.galvevan.core.rtk.api.RelayCorrectionSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * [RtkCorrectionController] over a server-relay [RelayCorrectionSource].
 */
@OptIn(ExperimentalRtkApi::class)
class RelayCorrectionController(
    private val source: RelayCorrectionSource,
    private val config: RelayConfig,
) : RtkCorrectionController {

    override val corrections: Flow<ByteArray>
        get() = source.corrections

    /**
     * A constant server-relay IDLE status that does not follow the source's live status.
     */
    override val initialStatus: RtkCorrectionStatus =
        RtkCorrectionStatus(RtkCorrectionMode.SERVER_RELAY, RtkCorrectionState.IDLE)

    override fun statusFlow(): Flow<RtkCorrectionStatus> =
        source.status.map { it.toDeviceStatus() }

    override suspend fun start(): Outcome<Unit> = source.connect(config)

    override suspend fun close() {
        source.close()
    }
}
