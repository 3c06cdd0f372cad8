/*
 * Holds the server address, token and timeouts for the sync client. validate runs its checks in a
 * fixed order and returns the first failure, or null if all pass. normalizedBaseUrl yields the
 * trimmed address without trailing slashes for joining endpoints, and toString masks the token.
 */
package com.galvevan.core.data.sync

import com.galvevan.core.common.FailureReason

/**
 * 同步客户端配置。
 *
 * 由 [SyncSettingsStore] 持久化。
 */
data class SyncConfig(
    /** 例如 "https://example.com"；不带尾斜杠处理由 [normalizedBaseUrl] 完成。 */
    val baseUrl: String,
    /** 移动端初始化令牌。 */
    val token: String,
    val connectTimeoutMs: Int = 10_000,
    /** 读 / 写超时（毫秒）。 */
    val requestTimeoutMs: Int = 60_000,
) {
    /**
     * 校验配置合法性。[baseUrl] 必须是 http(s)、token 非空、超时为正。
     */
    fun validate(): FailureReason? {
        // Only this trimmed copy is checked; the stored baseUrl keeps its whitespace.
        val trimmed = baseUrl.trim()
        if (trimmed.isEmpty()) {
            return FailureReason(code = "InvalidConfig", detail = "baseUrl 不能为空")
        }
        if (!trimmed.startsWith(HTTP_PREFIX) && !trimmed.startsWith(HTTPS_PREFIX)) {
            return FailureReason(
                code = "InvalidConfig",
                detail = "baseUrl 必须是 http/https：$trimmed",
            )
        }
        // A token made only of spaces counts as empty here.
        if (token.isBlank()) {
            return FailureReason(code = "InvalidConfig", detail = "token 不能为空")
        }
        // Zero fails too, so 0 cannot mean no timeout.
        if (connectTimeoutMs <= 0) {
            return FailureReason(
                code = "InvalidConfig",
                detail = "connectTimeoutMs 必须为正：$connectTimeoutMs",
            )
        }
        if (requestTimeoutMs <= 0) {
            return FailureReason(
                code = "InvalidConfig",
                detail = "requestTimeoutMs 必须为正：$requestTimeoutMs",
            )
        }
        // Null means every check passed.
        return null
    }

    /** 去尾斜杠后的 baseUrl，便于拼 endpoint。 */
    val normalizedBaseUrl: String
        get() = baseUrl.trim().trimEnd('/')

    /**
     * 隐藏 token 的字符串表示，避免日志泄漏。
     */
    override fun toString(): String =
        "SyncConfig(baseUrl=$baseUrl, token=${if (token.isEmpty()) "null" else REDACTED}, " +
            "connectTimeoutMs=$connectTimeoutMs, requestTimeoutMs=$requestTimeoutMs)"

    companion object {
        private const val HTTP_PREFIX = "http://"
        private const val HTTPS_PREFIX = "https://"
        /**
         * Any non-empty token prints as this mask in toString, while an empty token prints as
         * "null".
         */
        const val REDACTED = "***"
    }
}

/**
 * token 回显用遮罩：空 token 得 null；其余只露末 4 位（不足 8 位时全遮），如 "***cdef"。
 */
fun maskToken(token: String): String? = when {
    token.isEmpty() -> null
    token.length < 8 -> SyncConfig.REDACTED
    else -> SyncConfig.REDACTED + token.takeLast(4)
}
