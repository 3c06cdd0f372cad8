package com.galvevan.core.data.version

/**
 * 版本清单的网络拉取缝：把「取到 [url] 处原始响应字符串」与「JSON 解析」分离。
 *
 * @param url `http://` 或 `https://` 前缀的版本清单地址。
 * @return 原始 JSON 响应体。
 */
interface VersionFeedFetcher {

    /**
     * 拉取版本清单原始响应并返回 JSON 字符串。
     */
    suspend fun fetch(url: String): String
}
