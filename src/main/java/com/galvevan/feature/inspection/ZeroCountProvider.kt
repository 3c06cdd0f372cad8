package com.galvevan.feature.inspection

// 占位：待处理计数始终为 0。
private val ZeroCountProvider: suspend () -> Int = { 0 }
