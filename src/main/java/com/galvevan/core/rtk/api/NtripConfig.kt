/*
 * Holds the settings for one NTRIP session and checks them before use. validate returns the first
 * FailureReason its checks find, or null when all pass. normalizedMountpoint and hasCredentials
 * are recomputed on every read, and toString masks any non-empty password.
 */
package com.galvevan.core.rtk.api

import com.galvevan.core.common.FailureReason

/**
 * Everything needed to open an NTRIP session: caster endpoint, mountpoint, optional credentials
 * and timing settings.
 */
data class NtripConfig(
    val host: String,
    val port: Int,
    val mountpoint: String,
    val username: String? = null,
    val password: String? = null,
    val protocol: NtripProtocol = NtripProtocol.V2,
    /** Whether to write GGA position upstream. */
    val sendGga: Boolean = false,
    /** GGA upstream period. */
    val ggaIntervalMs: Long = 5_000,
    /** First reconnect delay. */
    val reconnectBaseDelayMs: Long = 1_000,
    /** Upper bound of the reconnect delay. */
    val reconnectMaxDelayMs: Long = 30_000,
) {
    /** Whether these settings produce a usable session. Endpoint, mountpoint, and cadence are all checked. */
    fun validate(): FailureReason? = when {
        // Checks run top to bottom and stop at the first hit, so a blank host hides any port or
        // mountpoint problem; every check uses the INVALID_CONFIG code.
        host.isBlank() -> FailureReason(NtripFailureCodes.INVALID_CONFIG, "主机不能为空")
        // The range is inclusive: port 0 or 70000 fails, while 443 passes.
        port !in MIN_PORT..MAX_PORT -> FailureReason(NtripFailureCodes.INVALID_CONFIG, "端口超出范围：$port")
        mountpoint.isBlank() -> FailureReason(NtripFailureCodes.INVALID_CONFIG, "挂载点不能为空")
        // Only the GGA period is checked, even when sendGga is false; the reconnect delays are not
        // checked.
        ggaIntervalMs <= 0 -> FailureReason(NtripFailureCodes.INVALID_CONFIG, "GGA 周期必须为正")
        else -> null
    }

    /** The trimmed mountpoint with up to two leading slashes removed. */
    val normalizedMountpoint: String get() = mountpoint.trim().removePrefix("/").removePrefix("/")

    /** Whether a username or password is present. */
    val hasCredentials: Boolean get() = !username.isNullOrEmpty() || !password.isNullOrEmpty()

    /** The password never appears in a log line — credential redaction. */
    override fun toString(): String =
        "NtripConfig(host=$host, port=$port, mountpoint=$mountpoint, username=$username, " +
            "password=${if (password.isNullOrEmpty()) "null" else REDACTED}, protocol=$protocol, " +
            "sendGga=$sendGga, ggaIntervalMs=$ggaIntervalMs, " +
            "reconnectBaseDelayMs=$reconnectBaseDelayMs, reconnectMaxDelayMs=$reconnectMaxDelayMs)"

    /**
     * The port bounds feed validate, and REDACTED replaces the password in toString.
     */
    companion object {
        const val MIN_PORT: Int = 1
        const val MAX_PORT: Int = 65_535
        const val REDACTED: String = "***"
    }
}
