/*
 * Extends the plain correction stream with session control: connect takes a config and reports
 * failure as an Outcome, while status holds the latest snapshot as a StateFlow.
 */
package com.galvevan.core.rtk.api

import com.galvevan.core.common.Outcome
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The NTRIP client contract — connect to a caster and stream raw RTCM3 corrections.
 */
interface NtripClient : CorrectionSource {

    /** Connection state. */
    val status: StateFlow<NtripStatus>

    /**
     * Opens a session against the configured caster and mountpoint. Failures are values
     * — an unknown mountpoint or a wrong password is an expected outcome, not a crash.
     */
    suspend fun connect(config: NtripConfig): Outcome<Unit>

    /**
     * Redeclared from CorrectionSource unchanged, so an NtripClient exposes the same stream
     * contract.
     */
    override val corrections: Flow<ByteArray>

    override suspend fun close()
}
