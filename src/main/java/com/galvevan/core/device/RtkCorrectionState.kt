package com.galvevan.core.device

/** RTK 差分来源的连接状态。 */
enum class RtkCorrectionState {
    /** 未选取任何差分来源或未连接。 */
    IDLE,

    /** 正在连接 caster / 中继。 */
    CONNECTING,

    /** RTCM 正在流入。 */
    STREAMING,

    /** 连接中断后正在重连。 */
    RECONNECTING,

    /** 出错。 */
    ERROR,
}
