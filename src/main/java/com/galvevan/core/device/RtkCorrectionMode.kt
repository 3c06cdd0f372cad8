package com.galvevan.core.device

/**
 * 一条会话采用的唯一 RTK 差分来源。各模式互斥。
 */
enum class RtkCorrectionMode {
    /** 无 RTCM 差分来源。 */
    NONE,

    /** 手机直连 NTRIP caster（见 [com.galvevan.core.rtk.api.NtripConfig]）。 */
    DIRECT_NTRIP,

    /** 经服务端中继（见 [com.galvevan.core.rtk.api.RelayConfig]），需要中继 token 与中继基地址。 */
    SERVER_RELAY,
}
