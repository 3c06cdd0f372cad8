package com.galvevan.core.rtk.api

/** Point-in-time snapshot of an [NtripClient]. */
data class NtripStatus(
    val state: NtripState,
    /** Total bytes of corrections received. */
    val bytesReceived: Long = 0,
    /** Current reconnect attempt count. */
    val reconnectAttempt: Int = 0,
    /** Number of correction frames dropped. */
    val droppedCorrections: Long = 0,
    val detail: String? = null,
)
