package com.galvevan.core.device

/**
 * Connection state of the active channel transport. A handle-free
 * mirror of `TransportState`.
 */
enum class RtkChannelState { NOT_CONFIGURED, IDLE, CONNECTING, CONNECTED, FAILED }
