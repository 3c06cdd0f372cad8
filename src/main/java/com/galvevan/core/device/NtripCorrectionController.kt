/*
 * Adapts an NTRIP client to the correction-controller interface. Correction bytes pass straight
 * through, client status is mapped with toDeviceStatus, and start connects using the config fixed
 * at construction.
 */
package com.galvevan.core.device

import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.NtripClient
import com.galvevan.core.rtk.api.NtripConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Wraps an injected [NtripClient] as an [RtkCorrectionController] for direct NTRIP. Only correction bytes and a status
 * surface are exposed. */
class NtripCorrectionController(private val client: NtripClient, private val config: NtripConfig) : RtkCorrectionController {

    override val corrections: Flow<ByteArray> get() = client.corrections
    /**
     * Reported as IDLE in direct NTRIP mode until the client's status flow emits.
     */
    override val initialStatus: RtkCorrectionStatus =
        RtkCorrectionStatus(mode = RtkCorrectionMode.DIRECT_NTRIP, state = RtkCorrectionState.IDLE)

    override fun statusFlow(): Flow<RtkCorrectionStatus> = client.status.map { it.toDeviceStatus() }

    override suspend fun start(): Outcome<Unit> = client.connect(config)

    override suspend fun close() { client.close() }
}
