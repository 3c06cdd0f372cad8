/*
 * Estimates a walker's local east/north position by dead reckoning from device sensors. Sensor
 * callbacks keep the current heading up to date and append a step event, stamped with that heading
 * and a fixed length, whenever a step is seen. Steps come from the hardware step detector or, when
 * there is none, from peaks in accelerometer magnitude. [onFix] sets the anchor and clears the
 * stored steps, and [estimate] hands the anchor plus a copy of the steps to DeadReckoning. [start]
 * must run before any steps are recorded, and [estimate] returns null until a fix has arrived.
 */
package com.galvevan.feature.arview.ins

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import com.galvevan.core.domain.ins.DeadReckoning
import com.galvevan.core.domain.ins.DrEstimate
import com.galvevan.core.domain.ins.FixSample
import com.galvevan.core.domain.ins.StepDetector
import com.galvevan.core.domain.ins.StepEvent
import com.galvevan.core.domain.ins.VerticalAccelSample
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Dead-reckoning tracker. It advances a position from step events, heading from the
 * rotation vector sensor, and a fixed step length; [onFix] snaps to an absolute
 * local east/north position and clears the recorded steps.
 *
 * Step source prefers the hardware TYPE_STEP_DETECTOR; devices without it fall back
 * to peaks in the accelerometer magnitude ([StepDetector]).
 */
class PedestrianTracker(context: Context) {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val stepSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
    /**
     * Game rotation vector is the fallback; its azimuth is not referenced to north, so headings
     * are only relative on such devices.
     */
    private val rotationSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        ?: sensorManager?.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
    private val accelSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private val steps = mutableListOf<StepEvent>()
    /**
     * Volatile because sensor callbacks write these while callers may read them from other
     * threads.
     */
    @Volatile private var fix: FixSample? = null
    @Volatile private var headingRad: Double = 0.0

    private val accelWindow = mutableListOf<VerticalAccelSample>()
    private var lastAccelStepMs = 0L

    private var running = false

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR ->
                    headingRad = azimuthRad(event.values)
                Sensor.TYPE_STEP_DETECTOR -> addStep(SystemClock.elapsedRealtime())
                Sensor.TYPE_ACCELEROMETER -> onAccel(
                    event.values,
                    SystemClock.elapsedRealtime(),
                )
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    fun start() {
        // Repeated calls do nothing, so the listener is never registered twice.
        if (running) return
        running = true
        rotationSensor?.let {
            sensorManager?.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME)
        }
        // Prefer the hardware step detector; fall back to step-from-accel.
        if (stepSensor != null) {
            // Only one step source is registered, so steps are never counted twice.
            sensorManager?.registerListener(listener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL)
        } else if (accelSensor != null) {
            sensorManager?.registerListener(listener, accelSensor, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun stop() {
        if (!running) return
        running = false
        sensorManager?.unregisterListener(listener)
    }

    /** Anchor DR to an absolute local position with a timestamp. */
    fun onFix(eastM: Double, northM: Double, timeMs: Long = SystemClock.elapsedRealtime()) {
        fix = FixSample(eastM = eastM, northM = northM, timeMs = timeMs)
        // Steps recorded before the fix are dropped, so the estimate builds only on steps taken
        // after the new anchor.
        synchronized(steps) { steps.clear() }
        accelWindow.clear()
    }

    val hasFix: Boolean get() = fix != null
    val stepCount: Int get() = synchronized(steps) { steps.size }

    /** Position estimate now, or null if no fix has been received yet. */
    fun estimate(nowMs: Long = SystemClock.elapsedRealtime()): DrEstimate? {
        val f = fix ?: return null
        // The copy lets DeadReckoning work without holding the lock while callbacks keep
        // appending.
        val snapshot = synchronized(steps) { steps.toList() }
        return DeadReckoning.estimate(f, snapshot, nowMs)
    }

    private fun addStep(ms: Long) {
        synchronized(steps) {
            // Drops the oldest step once the list passes MAX_STEPS, which keeps memory bounded on
            // long walks without a fix.
            if (steps.size > MAX_STEPS) steps.removeAt(0)
            // Each step keeps the heading in effect when it was detected, not the heading at
            // estimate time.
            steps.add(StepEvent(timeMs = ms, headingRad = headingRad, lengthM = DEFAULT_STEP_LENGTH_M))
        }
    }

    private fun onAccel(values: FloatArray, ms: Long) {
        val mag = sqrt((values[0] * values[0] + values[1] * values[1] + values[2] * values[2]).toDouble())
        // At rest the magnitude is near 9.81 m/s², so this is about 0, and motion in any direction
        // raises it.
        val vertical = abs(mag - SensorManager.GRAVITY_EARTH)
        accelWindow.add(VerticalAccelSample(timeMs = ms, value = vertical))
        if (accelWindow.size > 40) accelWindow.removeAt(0)
        // The window holds at most 40 samples, and detection waits until at least 6 have arrived.
        if (accelWindow.size < 6) return
        val latest = StepDetector.detect(accelWindow).lastOrNull() ?: return
        // Debounces steps: after a step at 1000 ms, a detection at 1200 ms is ignored (200 < 250),
        // while one at 1300 ms is recorded.
        if (latest > lastAccelStepMs && latest - lastAccelStepMs >= 250L) {
            lastAccelStepMs = latest
            addStep(latest)
        }
    }

    private fun azimuthRad(values: FloatArray): Double {
        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values)
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotationMatrix, orientation)
        // Azimuth lies in −π..π radians about the vertical axis.
        return orientation[0].toDouble() // azimuth in radians
    }

    companion object {
        const val DEFAULT_STEP_LENGTH_M = 0.7
        private const val MAX_STEPS = 500
    }
}
