package com.galvevan.app.ui

/** 强制更新的固定策略（纯模型，无 Android 依赖）。 */
data class ForceUpdatePlan(
    val version: String,
    val summary: String,
    /** 该版本的 APK 下载链接；无有效链接时为 null。 */
    val downloadUrl: String?,
    /** 该版本的发布页链接。 */
    val releasePageUrl: String,
)
