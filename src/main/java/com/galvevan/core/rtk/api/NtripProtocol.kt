package com.galvevan.core.rtk.api

/** NTRIP wire protocol version; [NtripConfig] defaults to [V2]. */
enum class NtripProtocol { V1, V2 }
