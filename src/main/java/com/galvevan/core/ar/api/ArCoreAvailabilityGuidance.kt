package com.galvevan.core.ar.api

/**
 * 可用性引导文案。
 *
 * @property available  ARCore 是否可用。
 * @property detail     诊断说明（中文）。
 * @property action     建议操作；[available] 为 true 时可为 null。
 */
data class ArCoreAvailabilityGuidance(
    val available: Boolean,
    val detail: String,
    val action: String?,
)
