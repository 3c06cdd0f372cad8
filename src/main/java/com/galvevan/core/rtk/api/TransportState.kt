/*
 * Lifecycle states of a link, including reconnecting and error.
 */
package com.galvevan.core.rtk.api

enum class TransportState {
    CLOSED,
    OPENING,
    OPEN,
    CONNECTING,
    RECONNECTING,
    ERROR,
}
