package com.galvevan.feature.inspection

// 占位：始终返回 null。
private val NullProvider: suspend () -> Any? = { null }
