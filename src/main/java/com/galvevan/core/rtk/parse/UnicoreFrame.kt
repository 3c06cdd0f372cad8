package com.galvevan.core.rtk.parse

/**
 * UNICORE 私有协议的一帧（以 '#' 起始）。顶层门面见 [RtkLineParser]。
 */
data class UnicoreFrame(
    /** 指令名，如 HEADING。 */
    val name: String,
    /** ';' 前的头部字段。 */
    val header: List<String>,
    /** ';' 与 '*' 之间的字段。 */
    val bodyFields: List<String>,
    /** '*' 后的校验串，可能没有。 */
    val checksum: String?,
    /** 原始行。 */
    val raw: String,
)
