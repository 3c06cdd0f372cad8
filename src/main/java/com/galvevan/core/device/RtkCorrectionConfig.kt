/*
 * Bundles correction settings for relay or direct NTRIP use, with defaults for port, GGA interval
 * and reconnect delay bounds, so an all-default instance selects no correction mode.
 */
package com.galvevan.core.device

import com.galvevan.core.rtk.api.NtripProtocol

/**
 * Operator-supplied configuration for RTK correction. The [mode] selects the
 * transport family; the remaining fields parametrize the concrete transports.
 *
 * Relay mode uses [relayBaseUrl] + [relayToken]; direct NTRIP mode uses the
 * `ntrip*` fields, and [sendGga] makes the device stream its own GGA to the caster.
 */
data class RtkCorrectionConfig(
    val mode: RtkCorrectionMode = RtkCorrectionMode.NONE,
    val ntripHost: String? = null,
    val ntripPort: Int = DEFAULT_NTRIP_PORT,
    val ntripMountPoint: String? = null,
    val ntripUser: String? = null,
    val ntripPassword: String? = null,
    val relayBaseUrl: String? = null,
    val relayToken: String? = null,
    val ntripProtocol: NtripProtocol = NtripProtocol.V2,
    val sendGga: Boolean = false,
    val ggaIntervalMs: Long = DEFAULT_GGA_INTERVAL_MS,
    val reconnectBaseDelayMs: Long = DEFAULT_RECONNECT_BASE_MS,
    val reconnectMaxDelayMs: Long = DEFAULT_RECONNECT_MAX_MS,
) {
    companion object {
        /**
         * Port 2101 is the conventional NTRIP caster port.
         */
        const val DEFAULT_NTRIP_PORT = 2101
        const val DEFAULT_GGA_INTERVAL_MS = 5_000L
        /**
         * Lower and upper reconnect delay bounds in milliseconds, 1 s and 30 s by default.
         */
        const val DEFAULT_RECONNECT_BASE_MS = 1_000L
        const val DEFAULT_RECONNECT_MAX_MS = 30_000L
        /**
         * Shared all-default instance; data class equality makes any default-built config equal to
         * it.
         */
        val NONE = RtkCorrectionConfig()
    }
}
