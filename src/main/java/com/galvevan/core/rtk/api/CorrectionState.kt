package com.galvevan.core.rtk.api

/** What a [CorrectionSource] is doing right now. */
enum class CorrectionState {
    /** Not started, or shut down via close(). */
    DISCONNECTED,

    /** Connection attempt in flight. */
    CONNECTING,

    /** Connected and delivering corrections. */
    STREAMING,

    /** Temporarily disconnected; reconnecting to the source. */
    RECONNECTING,

    /** Failed — see [CorrectionStatus.detail]. */
    ERROR,
}
