/*
 * Single logcat outlet for basemap diagnostics, gated by a mutable flag and written at info level
 * under one fixed tag.
 */
package com.galvevan.core.gl

import android.util.Log

/**
 * 底图管线诊断日志的统一出口：开关打开时写固定标签的 logcat。
 */
internal object BasemapDiagnostics {
    /** 诊断日志的固定 logcat 标签。 */
    const val TAG = "BasemapDiag"

    /** 诊断开关：关闭时 [log] 不输出。 */
    @JvmField
    var enabled: Boolean = true

    fun log(message: String) {
        if (!enabled) return
        Log.i(TAG, message)
    }
}
