/*
 * A byte channel to an RTK receiver: open it with a TransportConfig, read incoming text lines,
 * write raw bytes, then close.
 */
package com.galvevan.core.rtk.api

import com.galvevan.core.common.Outcome
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * RTK 接收机的字节流通道。
 */
interface RtkTransport {
    val kind: TransportKind

    /**
     * As a StateFlow, it always holds the current transport state.
     */
    val state: StateFlow<TransportState>

    val events: Flow<TransportEvent>

    /** 收自接收机的文本行流。 */
    val lines: Flow<RtkLine>

    suspend fun open(config: TransportConfig): Outcome<Unit>

    suspend fun write(bytes: ByteArray): Outcome<Unit>

    suspend fun close()
}
