package com.galvevan.app.ui

/** 获取到的最新版本及其权威性（纯模型，无 Android 依赖）。 */
data class LatestVersion(val version: String, val serverAuthoritative: Boolean)
