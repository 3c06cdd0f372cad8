/*
 * Converts plan coordinates in millimetres to ARCore-local world points and back. toWorld scales,
 * rotates about the vertical axis and adds origin, and takes height only from origin.y plus
 * offsets. toPlanMm undoes the horizontal part and rounds to whole millimetres, so a round trip
 * returns the plan point up to Float and rounding error but drops height. The Int overload only
 * widens and delegates.
 */
package com.galvevan.core.domain.alignment

import com.galvevan.core.common.math.Vec3
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * 图纸平面坐标 → 世界坐标(ARCore 本地系)的对齐变换(纯 Kotlin,domain 层)。
 *
 * 说明:ARCore 本地系 X=右、Y=上、Z=后。
 *   toWorld: x = origin.x + s·(x·cosθ − y·sinθ)
 *            y = origin.y + depthOffset, z = origin.z + s·(−x·sinθ − y·cosθ)
 *   θ=0 时即 x=origin.x+s·x、y=origin.y+depthOffset、z=origin.z−s·y。
 *   toPlanMm(toWorld 的逆): x = cosθ·(wx−origin.x) − sinθ·(wz−origin.z),
 *                            y = −sinθ·(wx−origin.x) − cosθ·(wz−origin.z),忽略高程。
 */
data class PlanTransform(
    val origin: Vec3,
    /** 旋转(rad),绕垂直轴。 */
    val rotationRad: Float = 0f,
    val scaleMPerMm: Float = 0.001f,   // 1mm = 0.001m
    /** 叠加在 origin.y 之上的深度偏移(米,向上为正)。 */
    val depthOffsetM: Float = 0f,
) {
    // Int 坐标重载,转为 Long 计算。
    fun toWorld(xMm: Int, yMm: Int, extraDepthM: Float = 0f): Vec3 =
        toWorld(xMm.toLong(), yMm.toLong(), extraDepthM)

    /**
     * 图纸平面(mm)→ 世界坐标。旋转应用于平面 (x,y) 后再映射进世界系;
     * 高程取 origin.y + [depthOffsetM] + [extraDepthM],不受旋转影响(只动水平面)。
     */
    fun toWorld(xMm: Long, yMm: Long, extraDepthM: Float = 0f): Vec3 {
        // The product is Float; at the default 0.001 m per mm, 1500 mm becomes 1.5 m.
        val px = xMm * scaleMPerMm
        val py = yMm * scaleMPerMm
        val cosR = cos(rotationRad)
        val sinR = sin(rotationRad)
        val x = origin.x + (px * cosR - py * sinR)
        val y = origin.y + depthOffsetM + extraDepthM
        // With θ 0, plan (1000, 2000) mm lands at origin.x+1 and origin.z−2; with θ π/2, plan
        // (1000, 0) lands at origin.x and origin.z−1.
        val z = origin.z + (-px * sinR - py * cosR)
        return Vec3(x, y, z)
    }

    /** [toWorld] 的逆：世界点 → 图纸平面 mm（忽略高程）。与 toWorld 同一旋转契约，保证往返一致。 */
    fun toPlanMm(world: Vec3): Pair<Long, Long> {
        val dx = world.x - origin.x
        val dz = world.z - origin.z
        val cosR = cos(rotationRad)
        val sinR = sin(rotationRad)
        val px = cosR * dx - sinR * dz
        val py = -sinR * dx - cosR * dz
        // Dividing by scaleMPerMm restores millimetres, and roundToLong snaps to the nearest
        // whole; a scale of 0 makes the result non-finite, where roundToLong throws on NaN and
        // clamps infinities to the Long range.
        return (px / scaleMPerMm).roundToLong() to (py / scaleMPerMm).roundToLong()
    }
}
