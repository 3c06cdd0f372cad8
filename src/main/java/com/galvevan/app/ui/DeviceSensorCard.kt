/*
 * Shows which orientation-related sensors the device exposes and a live compass azimuth, all
 * inside one card. The sensor manager and full sensor list are looked up once and remembered.
 * Default sensors are queried on every recomposition. A rotation-vector listener, registered
 * inside a DisposableEffect, writes azimuth and accuracy into remembered state. The card reads
 * that state while composing, so each sensor event redraws it. The listener is unregistered when
 * the effect is disposed.
 */
package com.galvevan.app.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Default accelerometer, gyroscope, magnetometer and rotation-vector sensors, any GNSS-named
 * sensor and the total sensor count, plus a live azimuth from the rotation vector.
 */
@Composable
fun DeviceSensorCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Looked up once per composition lifetime; the safe cast yields null instead of throwing, and
    // every later use tolerates a null manager.
    val sensorManager = remember {
        context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    }

    // Empty when there is no manager, so the count shows 0 and no GNSS name is found.
    val sensors = remember {
        sensorManager?.getSensorList(Sensor.TYPE_ALL) ?: emptyList()
    }

    // Default sensor of the given type, or null when absent or no manager is available.
    fun has(type: Int): Sensor? = sensorManager?.getDefaultSensor(type)

    val accel = has(Sensor.TYPE_ACCELEROMETER)
    val gyro = has(Sensor.TYPE_GYROSCOPE)
    val mag = has(Sensor.TYPE_MAGNETIC_FIELD)
    // rot is also the effect key below, so the listener is re-registered only when this lookup
    // returns a different Sensor.
    val rot = has(Sensor.TYPE_ROTATION_VECTOR)

    // Matches by name only, case-insensitively, taking the first hit; for example "GPS Sensor"
    // matches through "gps".
    val gnssName = sensors.firstOrNull { s ->
        s.name.contains("gnss", ignoreCase = true) ||
            s.name.contains("gps", ignoreCase = true)
    }?.name

    // These stay null until the first callback, so the azimuth line stays hidden until then.
    val azimuth = remember { mutableStateOf<Float?>(null) }
    val accuracy = remember { mutableStateOf<Int?>(null) }

    DisposableEffect(rot) {
        // Local copies are captured so that onDispose unregisters from the same manager this
        // effect registered with.
        val rv = rot
        val mgr = sensorManager
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // The rotation vector becomes a 3x3 matrix of 9 floats, then orientation angles;
                // o[0] is the azimuth in radians, in -π..π.
                val r = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(r, event.values)
                val o = FloatArray(3)
                SensorManager.getOrientation(r, o)
                val rad = o[0]
                var deg = Math.toDegrees(rad.toDouble()).toFloat()
                // Wraps the angle into 0..360; for example -0.5 rad becomes -28.6°, then 331.4°.
                if (deg < 0f) deg += 360f
                azimuth.value = deg
            }

            override fun onAccuracyChanged(sensor: Sensor?, acc: Int) {
                // The raw integer status reported by SensorManager is stored as-is.
                accuracy.value = acc
            }
        }
        // Registration is skipped when either the sensor or the manager is missing, so no events
        // ever arrive.
        if (rv != null && mgr != null) {
            mgr.registerListener(listener, rv, SensorManager.SENSOR_DELAY_UI)
        }
        // Runs when rot changes or the card leaves composition, which stops event delivery.
        onDispose {
            mgr?.unregisterListener(listener)
        }
    }

    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                "设备传感器（朝向能力）",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "地磁方位仅作粗对齐（金属/室内误差 ±10–30°）；管线方向优先用双天线 RTK 航向。",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "加速计：${accel?.name ?: "无"}",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "陀螺仪：${gyro?.name ?: "无"}",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "磁力计：${mag?.name ?: "无"}",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "旋转矢量：${rot?.name ?: "无"}",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "GNSS：${gnssName ?: "无（或未暴露）"}",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "传感器总数：${sensors.size}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            val az = azimuth.value
            if (az != null) {
                // Locale.US fixes the decimal point; 331.43 formats as "331.4°".
                val deg = String.format(Locale.US, "%.1f°", az)
                val acc = accuracy.value
                // The suffix appears only after onAccuracyChanged has fired at least once.
                val accStr = if (acc != null) "（精度等级 $acc）" else ""
                Text(
                    "当前方位角：$deg$accStr",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
