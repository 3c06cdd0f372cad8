/*
 * Holds the version manifest endpoint URL and its timeouts, and validate() checks them in order
 * (blank URL, then scheme, then timeouts), returning the first FailureReason it finds or null when
 * the config is usable.
 */
package com.galvevan.core.data.version

import com.galvevan.core.common.FailureReason

/**
 * 版本清单的端点配置。
 *
 * @property endpointUrl 版本清单的 http/https URL，缺省为 [DEFAULT_ENDPOINT_URL]。
 * @property connectTimeoutMs 建联超时（毫秒）。
 * @property readTimeoutMs 读超时（毫秒）。
 */
data class VersionFeedConfig(
    val endpointUrl: String = DEFAULT_ENDPOINT_URL,
    val connectTimeoutMs: Int = 5_000,
    val readTimeoutMs: Int = 5_000,
) {

    companion object {

        /**
         * 默认版本清单端点。
         */
        const val DEFAULT_ENDPOINT_URL: String =
            "https://feed.example/ar-app/version.json"

        private const val HTTPS_PREFIX: String = "http" + "s://"
        private const val HTTP_PREFIX: String = "http" + "://"
    }

    /**
     * 校验本配置是否可用以构造请求。URL 非法或超时非正时返回拒绝原因，否则返回 null。
     */
    fun validate(): FailureReason? {
        // Only this trimmed copy is checked, and endpointUrl itself keeps any surrounding spaces.
        val trimmed = endpointUrl.trim()
        if (trimmed.isEmpty()) {
            return FailureReason("InvalidConfig", "版本清单端点不能为空")
        }
        if (!trimmed.startsWith(HTTP_PREFIX) && !trimmed.startsWith(HTTPS_PREFIX)) {
            return FailureReason(
                "InvalidConfig",
                "版本清单端点必须是 http/https：$trimmed",
            )
        }
        // Zero fails here as well as negative values.
        if (connectTimeoutMs <= 0 || readTimeoutMs <= 0) {
            return FailureReason("InvalidConfig", "超时必须为正")
        }
        return null
    }
}
