/*
 * Adds a relay lifecycle to CorrectionSource: connect with a RelayConfig, watch status, and close
 * to disconnect.
 */
package com.galvevan.core.rtk.api

import com.galvevan.core.common.Outcome
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * 云转发 RTCM 的连接生命周期接口。
 */
interface RelayCorrectionSource : CorrectionSource {
    override val corrections: Flow<ByteArray>

    /**
     * As a StateFlow, it always holds a current value.
     */
    val status: StateFlow<CorrectionStatus>

    /** 按配置连接。 */
    suspend fun connect(config: RelayConfig): Outcome<Unit>

    /** 主动断开。 */
    override suspend fun close()
}
