package com.galvevan.core.domain.drift

/**
 * Binary hold-detection state.
 */
enum class HoldState {

    /** Not holding still. */
    MOVING,

    /** Stillness hold. */
    HOLD,
}
