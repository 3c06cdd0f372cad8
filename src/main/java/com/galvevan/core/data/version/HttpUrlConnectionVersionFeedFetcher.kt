/*
 * Performs the blocking HTTP GET of the version manifest on the IO dispatcher and returns the body
 * text. A non-2xx status is thrown as an IOException naming the code, so the repository maps it
 * like any other network failure.
 */
package com.galvevan.core.data.version

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 默认拉取实现：用标准库 [HttpURLConnection] 发起 GET（请求 JSON），超时取自 [config]。
 */
class HttpUrlConnectionVersionFeedFetcher(
    private val config: VersionFeedConfig = VersionFeedConfig(),
) : VersionFeedFetcher {

    override suspend fun fetch(url: String): String =
        withContext(Dispatchers.IO) {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = config.connectTimeoutMs
                readTimeout = config.readTimeoutMs
                setRequestProperty("Accept", "application/json")
            }
            try {
                val code = conn.responseCode
                if (code !in 200..299) throw IOException("服务端返回 HTTP $code")
                conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            } finally {
                runCatching { conn.disconnect() }
            }
        }
}
