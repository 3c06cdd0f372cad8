package com.galvevan.app.ui

/**
 * 更新日志的一条版本记录（纯数据类，无 Android 依赖，便于 JVM 单测）。
 *
 * [apkUrl] 为该版本安装包的下载链接；缺失时为 null。
 */
data class ReleaseNoteEntry(
    val version: String,
    val date: String,
    val title: String,
    val bullets: List<String>,
    val apkUrl: String?,
)
