package com.galvevan.core.rtk.api

/** Stable failure codes for the NTRIP boundary (failures are values). */
object NtripFailureCodes {
    /** [NtripConfig] failed [NtripConfig.validate] — bad endpoint/mountpoint/cadence. */
    const val INVALID_CONFIG = "InvalidConfig"

    /** Connect attempt failed at the transport level. */
    const val NETWORK_ERROR = "NetworkError"

    /** Caster rejected the credentials. */
    const val AUTH_FAILED = "AuthFailed"

    /** Caster has no such mountpoint. */
    const val MOUNTPOINT_NOT_FOUND = "MountpointNotFound"

    /** Caster answered but refused the request. */
    const val SERVER_REJECTED = "ServerRejected"

    /** Stream was established and then lost. */
    const val SERVER_DISCONNECTED = "ServerDisconnected"

    /** No active session. */
    const val NOT_CONNECTED = "NotConnected"
}
