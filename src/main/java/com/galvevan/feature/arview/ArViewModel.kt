/*
 * Shared AR view helpers: a Float vector conversion for scene spans, and a formatter that turns a
 * session channel's kind, state and detail into one status line.
 */
package com.galvevan.feature.arview

import com.galvevan.core.common.math.Vec3
import com.galvevan.core.device.SessionState
import com.galvevan.core.domain.scene3d.SceneSpan3

const val AR_DEMO_DISTANCE_M = 1000.0f

internal fun SceneSpan3.toSessionVec3(): Vec3 =
    Vec3(x.toFloat(), y.toFloat(), z.toFloat())

/** 连接通道的状态文案：「类型 · 状态（详情）」，详情为空白时省略。 */
internal fun channelLabel(session: SessionState): String {
    val kindLabel = when (session.channel.kind.name) {
        "USB_SERIAL" -> "USB"
        "BLUETOOTH_SPP" -> "蓝牙"
        else -> "占位"
    }
    // Both lookups match on the enum name string, so an unknown kind shows 占位 and an unknown state
    // shows its raw name.
    val stateLabel = when (session.channel.state.name) {
        "CONNECTED" -> "已连接"
        "CONNECTING" -> "连接中"
        "IDLE" -> "待启动"
        "ERROR" -> "失败"
        else -> session.channel.state.name
    }
    // A null or blank detail gives no suffix; for example BLUETOOTH_SPP, CONNECTING and "timeout"
    // give "蓝牙 · 连接中（timeout）".
    val detailSuffix = session.channel.detail?.takeIf { !it.isBlank() }?.let { "（$it）" } ?: ""
    return "$kindLabel · $stateLabel$detailSuffix"
}
