package com.galvevan.core.rtk.api

/** 一行收自接收机的文本及其接收时间。 */
data class RtkLine(
    val text: String,
    val receivedAtMs: Long,
)
