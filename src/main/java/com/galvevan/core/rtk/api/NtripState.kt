package com.galvevan.core.rtk.api

/** What an [NtripClient] is doing right now. */
enum class NtripState {
    /** Not started, or closed. */
    DISCONNECTED,

    /** connect() attempt in flight. */
    CONNECTING,

    /** Established and corrections are flowing. */
    STREAMING,

    /** Stream lost; reconnecting. */
    RECONNECTING,

    /** Failed — see [NtripStatus.detail]. */
    ERROR,
}
