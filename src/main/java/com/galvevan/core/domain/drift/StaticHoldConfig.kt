/*
 * Holds the thresholds StaticHoldFilter checks on every frame; exit speed sits above enter speed,
 * so with the defaults a window speed between 0.06 and 0.20 m/s keeps whichever state is current.
 */
package com.galvevan.core.domain.drift

/**
 * Параметры [StaticHoldFilter]: пороги скорости входа и выхода из удержания, окно усреднения скорости
 * и время, в течение которого порог должен выдерживаться.
 */
data class StaticHoldConfig(
    val enterSpeedMps: Double = DEFAULT_ENTER_SPEED_MPS,
    val exitSpeedMps: Double = DEFAULT_EXIT_SPEED_MPS,
    val windowSec: Double = DEFAULT_WINDOW_SEC,
    val enterHoldSec: Double = DEFAULT_ENTER_HOLD_SEC,
    val exitHoldSec: Double = DEFAULT_EXIT_HOLD_SEC,
) {
    companion object {
        /**
         * Hold times are turned into milliseconds with toLong, so fractions of a millisecond are
         * cut off, for example 0.4 s becomes 400 ms.
         */
        const val DEFAULT_ENTER_SPEED_MPS = 0.06
        const val DEFAULT_EXIT_SPEED_MPS = 0.20
        const val DEFAULT_WINDOW_SEC = 1.0
        const val DEFAULT_ENTER_HOLD_SEC = 0.4
        const val DEFAULT_EXIT_HOLD_SEC = 0.2
    }
}
