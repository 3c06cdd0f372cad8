/*
 * Recovers where the local plan origin sits in the AR world frame, and how far it is turned about
 * the vertical axis, from one detected marker. solve rejects descriptors that lack a positive
 * size. It then takes a heading from whichever marker axis lies flatter, and places the origin by
 * undoing the registered plan position under that heading. Size diagnostics are added only when
 * the detected width and height are both given.
 */
package com.galvevan.core.domain.alignment

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.common.math.Pose
import com.galvevan.core.common.math.Vec3
import com.galvevan.core.domain.entity.MarkerDescriptor
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 单基准码自动对齐的纯数学求解：
 * 由存档基准码 descriptor（登记的平面坐标、yaw、物理尺寸）与本帧检测位姿 detectedPose，
 * 反推本地平面原点在 ARCore 世界坐标系下的位置及绕上方轴的朝向角 θ，得 [MarkerAlignmentSolution]。
 *
 * 朝向：在标记 +X（图像右方向）与 -Z（图像上方向）中取水平分量较大者，
 * θ = atan2(-z, x) − 登记 yaw（以上方向为基准时再减 90°）。
 * 两者水平分量均小于 [MIN_HORIZONTAL_COMPONENT] 时返回 [ALIGNMENT_DEGENERATE]。
 *
 * 尺寸一致性（诊断）：检测宽高（米）与登记物理宽高（毫米）比对得 [MarkerAlignmentSolution.sizeResidualMm]。
 */
class SolveSingleMarkerAlignmentUseCase {

    /**
     * Width and height are optional; leaving either one null drops only the size diagnostics,
     * never the alignment itself.
     */
    fun solve(
        descriptor: MarkerDescriptor,
        detectedPose: Pose,
        detectedWidthM: Float? = null,
        detectedHeightM: Float? = null,
    ): Outcome<MarkerAlignmentSolution> {
        // 物理尺寸缺失（非正）时拒绝求解
        if (descriptor.physicalWidthMm <= 0 || descriptor.physicalHeightMm <= 0) {
            // This check runs before any pose maths, so a descriptor with zero or negative size
            // fails with MissingPhysicalSize even when the pose is usable.
            return Outcome.Failure(FailureReason("MissingPhysicalSize"))
        }
        val r = detectedPose.rotation
        val u = r.rotate(Vec3(1f, 0f, 0f)) // 标记 +X（图像右方向）世界方向
        val n = r.rotate(Vec3(0f, 0f, -1f)) // 标记 -Z（图像上方向）世界方向

        // 上/右方向在水平面 XZ 的投影长度；两者均过小时无法确定偏航
        val upHorizontal = horizontalLength(n)
        val rightHorizontal = horizontalLength(u)
        val horizontal = maxOf(upHorizontal, rightHorizontal)
        if (horizontal < MIN_HORIZONTAL_COMPONENT) {
            return Outcome.Failure(
                FailureReason(ALIGNMENT_DEGENERATE, "标记朝向无法在水平面确定偏航（上/右方向水平分量均过小）"),
            )
        }

        // 取水平分量较大的轴作为偏航基准
        val (baseWorld, sideHint) = if (upHorizontal >= rightHorizontal) {
            n to "图像上方向"
        } else {
            u to "图像右方向"
        }
        // atan2(-z, x) measures the axis heading counterclockwise from world +X as seen from
        // above; for example, an up axis along world -Z gives atan2(1, 0) = 90°.
        val baseDeg = Math.toDegrees(atan2(-baseWorld.z.toDouble(), baseWorld.x.toDouble()))
        // 减去登记 yaw；以上方向为基准时另减 90°
        val yawDeg: Double = normalizeDeg(baseDeg - if (upHorizontal >= rightHorizontal) {
            descriptor.yawDeg + 90.0
        } else {
            descriptor.yawDeg
        })
        val thetaRad = Math.toRadians(yawDeg).toFloat()

        val cosT = cos(thetaRad.toDouble()).toFloat()
        val sinT = sin(thetaRad.toDouble()).toFloat()
        val planeX = descriptor.planXmm * METERS_PER_MM
        val planeY = descriptor.planYmm * METERS_PER_MM
        // origin = position.xz - R_y(θ)·(planeX, planeY)
        val originX = detectedPose.position.x - (cosT * planeX - sinT * planeY)
        // With θ = 0, planX 1000 mm and planY 2000 mm, the origin is position.x − 1 m and
        // position.z + 2 m, so plan +Y maps to world −Z; the height is copied from the detected
        // position unchanged.
        val originZ = detectedPose.position.z - (-sinT * planeX - cosT * planeY)
        val origin = Vec3(originX, detectedPose.position.y, originZ)
        val planTransform = PlanTransform(origin = origin, rotationRad = thetaRad, scaleMPerMm = METERS_PER_MM)

        // 世界原点在平面坐标中的位置（预览）
        val preview = planTransform.toPlanMm(Vec3.ZERO)
        val sizeResidualMm = sizeResidualMm(descriptor, detectedWidthM, detectedHeightM)
        val sizeCheckText = sizeCheckText(descriptor, detectedWidthM, detectedHeightM)
        return Outcome.Ok(
            MarkerAlignmentSolution(
                transform = planTransform,
                rotationDeg = yawDeg,
                translationXMm = preview.first,
                translationYMm = preview.second,
                residualErrorMm = sizeResidualMm,
                sizeCheckText = sizeCheckText,
                axisNote = sideHint,
            ),
        )
    }

    private fun sizeResidualMm(
        descriptor: MarkerDescriptor,
        detectedWidthM: Float?,
        detectedHeightM: Float?,
    ): Int? {
        val dw = detectedWidthM ?: return null
        val dh = detectedHeightM ?: return null
        if (dw <= 0f || dh <= 0f) return null
        // Reports the worse of the two axes in millimetres: a detection of 0.205 × 0.198 m against
        // 200 × 200 mm gives max(5, 2) = 5.
        return maxOf(
            kotlin.math.abs(dw * 1000f - descriptor.physicalWidthMm),
            kotlin.math.abs(dh * 1000f - descriptor.physicalHeightMm),
        ).roundToInt()
    }

    private fun sizeCheckText(
        descriptor: MarkerDescriptor,
        detectedWidthM: Float?,
        detectedHeightM: Float?,
    ): String? {
        val dw = detectedWidthM ?: return null
        val dh = detectedHeightM ?: return null
        if (dw <= 0f || dh <= 0f) return null
        val dwMm = (dw * 1000f).roundToInt()
        val dhMm = (dh * 1000f).roundToInt()
        return "检测尺寸 ${dwMm}x${dhMm}mm / 登记 ${descriptor.physicalWidthMm}x${descriptor.physicalHeightMm}mm"
    }

    /** XZ 平面（水平）长度。 */
    private fun horizontalLength(v: Vec3): Float = sqrt(v.x * v.x + v.z * v.z)

    /**
     * Kotlin's % keeps the sign of the dividend, and the two adjustments then map any input into
     * (−180, 180]: 270 becomes −90, −180 becomes 180, and 540 becomes 180.
     */
    private fun normalizeDeg(deg: Double): Double {
        var d = deg % 360.0
        if (d <= -180.0) d += 360.0
        if (d > 180.0) d -= 360.0
        return d
    }

    companion object {
        /** 毫米→米换算系数。 */
        const val METERS_PER_MM = 1f / 1000f

        /** 水平分量下限：确定偏航至少需要的上/右方向水平投影量。 */
        private const val MIN_HORIZONTAL_COMPONENT = 0.30f

        /** 单标记对齐退化（上/右方向水平分量均过小，无法确定平面朝向）。 */
        const val ALIGNMENT_DEGENERATE = "AlignmentDegenerate"
    }
}
