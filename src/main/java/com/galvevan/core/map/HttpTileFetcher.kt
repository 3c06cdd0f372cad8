/*
 * Performs one blocking HTTP GET per call, with the same timeout for connecting and for reading.
 * It returns the body on a 2xx response and null otherwise; network failures surface as
 * IOException.
 */
package com.galvevan.core.map

import java.net.HttpURLConnection
import java.net.URL

/**
 * HttpTileFetcher · 默认网络瓦片取数（同步 · 在 IO 线程调）。
 *
 * 走 [java.net.HttpURLConnection]。
 * 2xx 回字节（空内容回 null）· 非 2xx 回 null；网络异常抛 [java.io.IOException]。
 * 本类只做"给定 url 拉字节"。
 */
class HttpTileFetcher(private val timeoutMs: Int = BASEMAP_DEFAULT_TIMEOUT_MS) : TileFetcher {

    override fun fetch(url: String): ByteArray? {
        val conn = (URL(url).openConnection() as HttpURLConnection)
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "galvevan-app/basemap")
        conn.setRequestProperty("Connection", "keep-alive")
        // Reading responseCode sends the request, so a connection or timeout failure throws
        // IOException here.
        val code = conn.responseCode
        return if (code in 200..299) {
            // A 2xx response with an empty body, such as 204, also yields null.
            conn.inputStream.use { it.readBytes() }.takeIf { it.isNotEmpty() }
        } else {
            // 非 2xx：读完并关闭错误流，回 null
            conn.errorStream?.use { it.readBytes() }
            null
        }
    }
}
