package com.galvevan.core.data.version

import kotlinx.serialization.Serializable

/**
 * 远端版本清单——一个极小的 JSON。客户端靠它判断是否升级：
 *
 *  * [version] 语义版本号字符串（如 "1.0.0"），为唯一必填字段；
 *  * [versionCode] 数值版本号；
 *  * [apkUrl] / [sizeBytes] / [sha256] 描述要下载的新 APK 及其大小与校验值。
 *
 * 除 [version] 外的字段缺省时取空值（0 或空串）。
 */
@Serializable
data class VersionFeed(
    val version: String,
    val versionCode: Int = 0,
    val releasedAt: String = "",
    val apkUrl: String = "",
    val sizeBytes: Long = 0L,
    val sha256: String = "",
    val notesUrl: String = "",
    val summary: String = "",
)
