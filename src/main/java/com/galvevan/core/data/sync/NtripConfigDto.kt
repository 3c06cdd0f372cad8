/*
 * Carries an NTRIP or server-relay account across sync as a serializable value. Every field has a
 * default, so absent fields decode to mode NONE and nulls. Secrets travel in plain form, and only
 * toString hides them.
 */
package com.galvevan.core.data.sync

import kotlinx.serialization.Serializable

/**
 * The NTRIP account as exchanged over the sync wire.
 *
 * The serialized form carries the real password/token. Secrecy is enforced at the log
 * boundary instead, via [toString], which masks both secrets.
 */
@Serializable
data class NtripConfigDto(
    val mode: String = MODE_NONE,
    val ntripHost: String? = null,
    val ntripPort: Int? = null,
    val ntripMountPoint: String? = null,
    val ntripUser: String? = null,
    val ntripPassword: String? = null,
    val relayBaseUrl: String? = null,
    val relayToken: String? = null,
) {
    /** True when no mode is set and none of the identifying fields carry text. */
    fun isEmpty(): Boolean =
        mode == MODE_NONE &&
            ntripHost.isNullOrBlank() &&
            ntripMountPoint.isNullOrBlank() &&
            ntripUser.isNullOrBlank() &&
            relayBaseUrl.isNullOrBlank()

    /**
     * A null or empty secret prints as the literal null and any other value prints as REDACTED, so
     * logs show whether a secret is present but never its text.
     */
    override fun toString(): String =
        "NtripConfigDto(mode=$mode, ntripHost=$ntripHost, ntripPort=$ntripPort, " +
            "ntripMountPoint=$ntripMountPoint, ntripUser=$ntripUser, " +
            "ntripPassword=${if (ntripPassword.isNullOrEmpty()) "null" else REDACTED}, relayBaseUrl=$relayBaseUrl, " +
            "relayToken=${if (relayToken.isNullOrEmpty()) "null" else REDACTED})"

    companion object {
        /**
         * Modes are plain strings rather than an enum, so unknown values still decode; isEmpty
         * compares against MODE_NONE exactly, without trimming.
         */
        const val MODE_NONE: String = "NONE"
        const val MODE_DIRECT_NTRIP: String = "DIRECT_NTRIP"
        const val MODE_SERVER_RELAY: String = "SERVER_RELAY"

        /** What a secret renders as in logs. */
        const val REDACTED: String = "***"
    }
}
