package com.galvevan.core.rtk.api

import kotlinx.coroutines.flow.Flow

/**
 * A sequential stream of raw RTCM3 correction messages for the receiver. [NtripClient] is one
 * implementation.
 */
interface CorrectionSource {

    /** Raw correction bytes, one chunk per emission, to be written to the receiver. */
    val corrections: Flow<ByteArray>

    /** Terminates the stream and releases any network resources. */
    suspend fun close()
}
