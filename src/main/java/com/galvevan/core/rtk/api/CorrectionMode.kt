/*
 * Lists the two ways correction frames can reach the app; nothing here picks between them.
 */
package com.galvevan.core.rtk.api

/**
 * Where corrections come from.
 *
 * [DIRECT_NTRIP] App talks to the caster directly over NTRIP. [SERVER_RELAY] App connects to a
 * coordination server, which relays the correction frames.
 */
enum class CorrectionMode {
    DIRECT_NTRIP,
    SERVER_RELAY,
}
