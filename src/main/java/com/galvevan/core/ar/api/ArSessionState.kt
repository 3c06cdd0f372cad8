/*
 * The lifecycle states published by ArSessionController.state, including a separate error state.
 */
package com.galvevan.core.ar.api

enum class ArSessionState {
    CREATED,
    STARTING,
    RUNNING,
    PAUSED,
    STOPPED,
    ERROR,
}
