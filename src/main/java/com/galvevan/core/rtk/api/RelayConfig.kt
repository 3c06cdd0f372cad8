/*
 * Holds the settings for reaching an RTCM relay backend. validate reports the first broken rule as
 * an INVALID_CONFIG FailureReason, or null when every rule passes. normalizedPath fixes the
 * leading slash, and toString masks the token.
 */
package com.galvevan.core.rtk.api

import com.galvevan.core.common.FailureReason

/**
 * 连接 RTCM 转发后端所需的配置。
 *
 * token 属敏感信息，[toString] 不输出明文。
 */
data class RelayConfig(
    val host: String,
    val port: Int,
    val path: String = "/rtcm",
    val token: String,
    val tls: Boolean = false,
    val reconnectBaseDelayMs: Long = 1_000,
    val reconnectMaxDelayMs: Long = 30_000,
) {
    /** 校验失败返回 [FailureReason], 通过返回 null。 */
    fun validate(): FailureReason? = when {
        // The checks stop at the first failure, so a blank host hides a bad port.
        host.isBlank() -> FailureReason(RelayFailureCodes.INVALID_CONFIG, "主机不能为空")
        port !in MIN_PORT..MAX_PORT -> FailureReason(RelayFailureCodes.INVALID_CONFIG, "端口超出范围：$port")
        // Only a blank path is rejected here: " // " passes, and normalizedPath turns it into "/".
        path.isBlank() -> FailureReason(RelayFailureCodes.INVALID_CONFIG, "路径不能为空")
        token.isBlank() -> FailureReason(RelayFailureCodes.INVALID_CONFIG, "token 不能为空")
        else -> null
    }

    /** 归一化后的路径：保证以 `/` 开头。 */
    val normalizedPath: String
        get() = "/" + path.trim().trimStart('/')

    /**
     * Only the text is masked; the generated equals and hashCode still use the real token.
     */
    override fun toString(): String =
        "RelayConfig(host=$host, port=$port, path=$path, token=$REDACTED, tls=$tls, " +
            "reconnectBaseDelayMs=$reconnectBaseDelayMs, reconnectMaxDelayMs=$reconnectMaxDelayMs)"

    companion object {
        const val MIN_PORT = 1
        const val MAX_PORT = 65_535
        const val REDACTED = "***"
    }
}
