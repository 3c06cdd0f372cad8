/*
 * Holds link settings: optional baud and device name, plus a reconnect toggle and millisecond
 * delay bounds.
 */
package com.galvevan.core.rtk.api

data class TransportConfig(
    val baudRate: Int? = null,
    val deviceName: String? = null,
    val autoReconnect: Boolean = true,
    val reconnectBaseDelayMs: Long = 500L,
    val reconnectMaxDelayMs: Long = 30_000L,
)
