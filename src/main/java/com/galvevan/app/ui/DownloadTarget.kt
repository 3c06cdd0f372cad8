package com.galvevan.app.ui

/** 下载安装的最终目标（纯模型）：要下载安装的目标版本 + 具体下载链接。 */
data class DownloadTarget(val version: String, val apkUrl: String)
