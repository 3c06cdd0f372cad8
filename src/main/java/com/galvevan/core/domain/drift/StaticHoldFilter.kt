/*
 * Wraps another PositionFilter and always calls it first, so the base keeps its own state and
 * counters current even while a hold is active. Each accepted sample joins a sliding time window,
 * and detect compares the window's average speed with the config thresholds, running separate
 * enter and exit timers. While holding, process returns the estimate frozen at entry with zero
 * velocity and refreshes only its timestamp. reset clears the base, the window, the timers and the
 * held estimate together.
 */
package com.galvevan.core.domain.drift

import kotlin.math.hypot

/**
 * Обертка над [PositionFilter], удерживающая позицию на месте: считает среднюю скорость перемещения в метрах
 * по окну [StaticHoldConfig.windowSec]. Если она ниже [StaticHoldConfig.enterSpeedMps] непрерывно дольше
 * [StaticHoldConfig.enterHoldSec] — позиция замораживается на оценке базового фильтра, а скорость зануляется.
 *
 * Выход из удержания — только при устойчивой скорости выше [StaticHoldConfig.exitSpeedMps] дольше
 * [StaticHoldConfig.exitHoldSec].
 */
class StaticHoldFilter(
    private val base: PositionFilter,
    val config: StaticHoldConfig = StaticHoldConfig(),
) : PositionFilter {

    private data class Obs(val timestampMs: Long, val eastM: Double, val northM: Double)

    /**
     * Only non-null samples that the base accepts are added, so gaps and rejected samples leave
     * the window as it was; trimming always keeps
     * at least the newest entry.
     */
    private val history = ArrayDeque<Obs>()
    private var holding = false
    private var heldEstimate: PositionEstimate? = null
    private var enterSinceMs: Long? = null
    private var exitSinceMs: Long? = null

    /** Сколько кадров висели в held-состоянии с момента последнего `reset()`. */
    var heldFrames: Long = 0
        private set

    /** Состояние удержания: MOVING, пока движемся, HOLD — пока позиция заморожена. */
    val state: HoldState get() = if (holding) HoldState.HOLD else HoldState.MOVING

    override val rejectedMeasurements: Long get() = base.rejectedMeasurements

    override val gapPredictions: Long get() = base.gapPredictions

    override fun reset() {
        base.reset()
        history.clear()
        holding = false
        heldEstimate = null
        enterSinceMs = null
        exitSinceMs = null
        heldFrames = 0
    }

    override fun process(timestampMs: Long, sample: PositionSample?): PositionEstimate {
        val rejectedBefore = base.rejectedMeasurements
        val baseEstimate = base.process(timestampMs, sample)
        if (sample != null && base.rejectedMeasurements == rejectedBefore) {
            history.addLast(Obs(timestampMs, sample.eastM, sample.northM))
            val cutoffMs = timestampMs - (config.windowSec * 1000).toLong()
            // With windowSec 1.0 and the newest sample at 5000 ms, the cutoff is 4000, so a sample
            // at 3990 is dropped and one at 4000 is kept.
            while (history.size > 1 && history.first().timestampMs < cutoffMs) {
                history.removeFirst()
            }
        }
        detect(timestampMs, baseEstimate)
        if (!holding) {
            heldEstimate = null
            return baseEstimate
        }
        heldFrames += 1
        // Держим замороженную оценку, обновляя только метку времени.
        val held = heldEstimate ?: baseEstimate.withZeroVelocity().also { heldEstimate = it }
        return held.copy(timestampMs = timestampMs)
    }

    private fun detect(timestampMs: Long, baseEstimate: PositionEstimate) {
        // When sample is null, history is unchanged, so the last window speed keeps driving the
        // timers while timestamps advance.
        val windowSpeedMps = windowSpeedMps()
        if (holding) {
            if (windowSpeedMps > config.exitSpeedMps) {
                if (exitSinceMs == null) exitSinceMs = timestampMs
                if (timestampMs - exitSinceMs!! >= (config.exitHoldSec * 1000).toLong()) {
                    holding = false
                    exitSinceMs = null
                    enterSinceMs = null
                }
            } else {
                // Any frame at or below exit speed restarts the exit timer, so leaving requires an
                // unbroken fast run.
                exitSinceMs = null
            }
        } else {
            if (windowSpeedMps < config.enterSpeedMps) {
                if (enterSinceMs == null) enterSinceMs = timestampMs
                // With enterHoldSec 0.4, a first slow frame at 1000 ms starts the timer, and hold
                // begins on the first frame at or after 1400 ms.
                if (timestampMs - enterSinceMs!! >= (config.enterHoldSec * 1000).toLong()) {
                    holding = true
                    // Замораживаем текущую оценку базового фильтра с нулевой скоростью.
                    heldEstimate = baseEstimate.withZeroVelocity()
                    enterSinceMs = null
                    exitSinceMs = null
                }
            } else {
                enterSinceMs = null
            }
        }
    }

    /** Средняя скорость по окну: перемещение от первого до последнего валидного сэмпла, деленное на интервал. */
    private fun windowSpeedMps(): Double {
        // With fewer than two samples, or zero elapsed time, the result is 0.0, which is below any
        // positive enter threshold.
        if (history.size < 2) return 0.0
        val first = history.first()
        val last = history.last()
        val elapsedSec = (last.timestampMs - first.timestampMs) / 1000.0
        if (elapsedSec <= 0.0) return 0.0
        // Uses net displacement rather than path length, so motion that returns near its start
        // reads as slow; 0.05 m over 1 s gives 0.05 m/s, under the 0.06 default.
        val displacement = hypot(last.eastM - first.eastM, last.northM - first.northM)
        return displacement / elapsedSec
    }

    private fun PositionEstimate.withZeroVelocity(): PositionEstimate =
        copy(velocityEastMps = 0.0, velocityNorthMps = 0.0, velocityUpMps = 0.0)
}
