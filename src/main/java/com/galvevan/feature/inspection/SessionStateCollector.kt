/*
 * Turns every engine session state into a single RTK status line for the inspection screen. The
 * line joins channel kind, channel state, fix and correction, separated by " · ".
 */
package com.galvevan.feature.inspection

import com.galvevan.core.device.SessionState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SessionStateCollector(
    private val model: InspectionViewModel,
) : FlowCollector<SessionState> {

    override suspend fun emit(value: SessionState) {
        val state = value
        // A null signal means there is no position, so the whole fix part becomes the no-fix
        // label.
        val signal = state.signal
        val fix =
            if (signal == null) {
                "无定位"
            } else {
                "${
                    when (signal.quality.name) {
                        "SINGLE" -> "单点"
                        "DIFFERENTIAL" -> "差分"
                        "FLOAT" -> "浮动解"
                        "FIXED" -> "固定解"
                        "INVALID" -> "无效"
                        else -> signal.quality.name
                    }
                } · 卫星 ${signal.satellitesUsed ?: "-"}"
            }
        val correction =
            when (state.correction.state.name) {
                "STREAMING" -> "差分流入"
                "CONNECTING" -> "差分连接中"
                "ERROR" -> "差分失败"
                else -> "差分未启用"
            }
        // For example, USB_SERIAL, CONNECTED, FIXED with 12 satellites and STREAMING gives
        // "RTK：USB · 已连接 · 固定解 · 卫星 12 · 差分流入".
        val label =
            "RTK：${channelLabel(state.channel.kind.name)} · ${
                channelStateLabel(state.channel.state.name)
            } · $fix · $correction"
        // update applies copy atomically, so every field except rtkStatus is kept.
        model._state.update { it.copy(rtkStatus = label) }
    }
}
