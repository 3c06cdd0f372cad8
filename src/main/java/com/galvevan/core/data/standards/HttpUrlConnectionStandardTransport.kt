/*
 * Performs a blocking HTTP GET on the IO dispatcher, sending a bearer token and asking for JSON.
 * It returns the status code and the body text without checking what they mean.
 */
package com.galvevan.core.data.standards

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 默认传输实现：用标准库 [HttpURLConnection] 发起 GET 请求（请求 JSON）。
 * IO 线程承载阻塞连接。本类只负责把状态码和 body 交回，不做语义校验。
 */
class HttpUrlConnectionStandardTransport(
    private val connectTimeoutMs: Int = DEFAULT_TIMEOUT_MS,
    private val readTimeoutMs: Int = DEFAULT_TIMEOUT_MS,
) : StandardHttpTransport {

    override suspend fun get(url: String, token: String): StandardHttpResponse =
        withContext(Dispatchers.IO) {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
            }
            try {
                val code = conn.responseCode
                // Codes 200 to 299 read the normal stream and every other code reads the error
                // stream, which can be null. For example, a 404 with no body gives an empty
                // string.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
                StandardHttpResponse(code, body ?: "")
            } finally {
                // Disconnect runs even when reading throws. Its own failure is swallowed so it
                // cannot hide the original exception.
                runCatching { conn.disconnect() }
            }
        }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 10_000
    }
}
