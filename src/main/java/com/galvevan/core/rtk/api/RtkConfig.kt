package com.galvevan.core.rtk.api

/**
 * 通用 RTK 接收机配置：传输层与天线模式。
 */
data class RtkConfig(
    val transport: TransportConfig = TransportConfig(),
    val singleAntenna: Boolean = false,
)
