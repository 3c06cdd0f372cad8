/*
 * Serializable marker record with physical size, plan position in millimetres and yaw angle.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of serialized input.
 */
@Serializable
data class MarkerDescriptor(
    val id: String,
    val areaId: String,
    val name: String,
    val physicalWidthMm: Int,
    val physicalHeightMm: Int,
    /** 场景(2D 平面)坐标，毫米 */
    val planXmm: Long,
    val planYmm: Long,
    val yawDeg: Double = 0.0,
    val imageFile: String? = null,
    val imgdbFile: String? = null,
    val note: String? = null,
    val createdAt: Long = 0,
)
