package com.galvevan.app.ui

/**
 * 一键云上传结果：[ok] 是否成功，[text] 为说明文字；
 * 其余为可选的 [protocol]、[qualityText]、卫星数 [satellites]、坐标 [lat]/[lon]/[altM] 与 [reportId]。
 */
data class UploadOutcome(
    val ok: Boolean,
    val text: String,
    val protocol: String? = null,
    val qualityText: String? = null,
    val satellites: Int? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val altM: Double? = null,
    val reportId: Long? = null,
)
