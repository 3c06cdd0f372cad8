/*
 * An immutable snapshot of the active correction source's mode, state, detail text and received
 * RTCM byte count.
 */
package com.galvevan.core.device

/**
 * 最新 RTK 差分状态快照。
 */
data class RtkCorrectionStatus(
    val mode: RtkCorrectionMode,
    val state: RtkCorrectionState,
    val detail: String? = null,
    /** 已接收的 RTCM 字节数。 */
    val bytesReceived: Long = 0L,
) {
    /**
     * The default detail of null and a byte count of 0 apply.
     */
    companion object {
        /** [RtkCorrectionMode.NONE] / 未启动的静止占位。 */
        val NONE = RtkCorrectionStatus(mode = RtkCorrectionMode.NONE, state = RtkCorrectionState.IDLE)
    }
}
