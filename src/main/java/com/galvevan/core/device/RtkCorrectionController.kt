package com.galvevan.core.device

import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.CorrectionSource

import kotlinx.coroutines.flow.Flow

/**
 * Application-layer controller for the RTK correction channel. Extends
 * [CorrectionSource] with lifecycle-management methods.
 */
interface RtkCorrectionController : CorrectionSource {
    /** Start the correction flow. */
    suspend fun start(): Outcome<Unit>

    /** Live correction-status stream. */
    fun statusFlow(): Flow<RtkCorrectionStatus>

    /** Status snapshot available synchronously. */
    val initialStatus: RtkCorrectionStatus
}
