/*
 * Pushes inspection exports and modeling changes, pulls master data, and reads or writes the NTRIP
 * config over HTTP. Every public method switches to Dispatchers.IO and runs config.validate()
 * before opening any connection. It then calls execute, which makes one HttpURLConnection per
 * request and returns the status and the fully read body. The caller maps the status: 2xx goes to
 * a parse helper, 400 becomes "Rejected", 401/403 becomes "AuthFailed", and any other code becomes
 * "NetworkError". The only shared state is the immutable config and the json instance, so calls
 * can run concurrently.
 */
package com.galvevan.core.data.sync

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * 基于 HttpURLConnection 的同步客户端。
 * 全部 IO 在 [Dispatchers.IO] 上执行，调用方可从任意协程调用；每次请求前先经 [SyncConfig.validate]。
 */
class DefaultSyncClient(
    private val config: SyncConfig,
) : SyncClient {

    /**
     * ignoreUnknownKeys lets the server add fields to SyncResult, ModelingSyncResult or
     * NtripConfigResponse payloads without breaking decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun pushInspections(exportJson: String): Outcome<SyncResult> =
        withContext(Dispatchers.IO) {
            // validate() yields a FailureReason or null. A non-null reason leaves withContext
            // through the labelled return, so no connection is opened.
            config.validate()?.let { return@withContext Outcome.Failure(it) }
            try {
                // The export string is sent byte-for-byte as UTF-8 and is not re-parsed or checked
                // here.
                val response = execute("POST", SYNC_PATH, exportJson.toByteArray(Charsets.UTF_8))
                when (response.code) {
                    in 200..299 -> parseSyncResult(response.body)
                    BAD_REQUEST -> Outcome.Failure(
                        FailureReason("Rejected", rejectDetail(response.body)),
                    )
                    // 401 and 403 both map to AuthFailed. Any other code, such as a 3xx, 404 or
                    // 5xx, falls to serverError.
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    HttpURLConnection.HTTP_FORBIDDEN,
                    -> authFailed(response.code)
                    else -> serverError(response.code)
                }
            } catch (e: SocketTimeoutException) {
                // SocketTimeoutException is a subclass of IOException, so this catch must stay
                // first; reversing the order would report timeouts as NetworkError.
                timeout()
            } catch (e: IOException) {
                networkError(e)
            }
        }

    override suspend fun pushModelingChanges(documentJson: String): Outcome<SyncResult> =
        withContext(Dispatchers.IO) {
            config.validate()?.let { return@withContext Outcome.Failure(it) }
            try {
                val response =
                    execute("POST", MODELING_SYNC_PATH, documentJson.toByteArray(Charsets.UTF_8))
                when (response.code) {
                    in 200..299 -> parseModelingResult(response.body)
                    BAD_REQUEST -> Outcome.Failure(
                        FailureReason("Rejected", rejectDetail(response.body)),
                    )
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    HttpURLConnection.HTTP_FORBIDDEN,
                    -> authFailed(response.code)
                    else -> serverError(response.code)
                }
            } catch (e: SocketTimeoutException) {
                timeout()
            } catch (e: IOException) {
                networkError(e)
            }
        }

    override suspend fun pullMasterData(): Outcome<String> =
        withContext(Dispatchers.IO) {
            config.validate()?.let { return@withContext Outcome.Failure(it) }
            try {
                val response = execute("GET", EXPORT_PATH, null)
                when (response.code) {
                    in 200..299 -> Outcome.Ok(response.body.toString(Charsets.UTF_8))
                    BAD_REQUEST -> Outcome.Failure(
                        FailureReason("Rejected", rejectDetail(response.body)),
                    )
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    HttpURLConnection.HTTP_FORBIDDEN,
                    -> authFailed(response.code)
                    else -> serverError(response.code)
                }
            } catch (e: SocketTimeoutException) {
                timeout()
            } catch (e: IOException) {
                networkError(e)
            }
        }

    override suspend fun pushNtripConfig(config: NtripConfigDto): Outcome<Unit> =
        withContext(Dispatchers.IO) {
            // The parameter named config shadows the field, so the qualified receiver is needed to
            // validate the client settings rather than the DTO.
            this@DefaultSyncClient.config.validate()?.let { return@withContext Outcome.Failure(it) }
            try {
                // The DTO is encoded with the same json instance that decodes responses.
                val body =
                    json.encodeToString(NtripConfigDto.serializer(), config)
                        .toByteArray(Charsets.UTF_8)
                val response = execute("PUT", NTRIP_CONFIG_PATH, body)
                when (response.code) {
                    in 200..299 -> Outcome.Ok(Unit)
                    BAD_REQUEST -> Outcome.Failure(
                        FailureReason("Rejected", rejectDetail(response.body)),
                    )
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    HttpURLConnection.HTTP_FORBIDDEN,
                    -> authFailed(response.code)
                    else -> serverError(response.code)
                }
            } catch (e: SocketTimeoutException) {
                timeout()
            } catch (e: IOException) {
                networkError(e)
            }
        }

    override suspend fun pullNtripConfig(): Outcome<NtripConfigDto?> =
        withContext(Dispatchers.IO) {
            config.validate()?.let { return@withContext Outcome.Failure(it) }
            try {
                val response = execute("GET", NTRIP_CONFIG_PATH, null)
                // Unlike the other calls, this one has no 400 branch, so a 400 here reaches
                // serverError.
                when (response.code) {
                    in 200..299 -> parseNtripConfig(response.body)
                    // 404 视为成功但无配置。
                    NOT_FOUND -> Outcome.Ok(null)
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    HttpURLConnection.HTTP_FORBIDDEN,
                    -> authFailed(response.code)
                    else -> serverError(response.code)
                }
            } catch (e: SocketTimeoutException) {
                timeout()
            } catch (e: IOException) {
                networkError(e)
            }
        }

    private fun parseNtripConfig(body: ByteArray): Outcome<NtripConfigDto?> =
        try {
            val response =
                json.decodeFromString(
                    NtripConfigResponse.serializer(),
                    body.toString(Charsets.UTF_8),
                )
            // A 2xx whose payload has a null config also yields Ok(null), the same result as a
            // 404.
            Outcome.Ok(response.config)
        } catch (e: SerializationException) {
            Outcome.Failure(FailureReason("MalformedResponse", "响应解析失败：${e.message ?: "未知"}"))
        } catch (e: IllegalArgumentException) {
            // kotlinx decoding signals bad input with SerializationException or
            // IllegalArgumentException; both become MalformedResponse with the decoder's message.
            Outcome.Failure(FailureReason("MalformedResponse", "响应解析失败：${e.message ?: "未知"}"))
        }

    private fun execute(method: String, path: String, body: ByteArray?): HttpResponse {
        // The path constants all begin with a slash and are appended directly to
        // normalizedBaseUrl.
        val connection = URL("${config.normalizedBaseUrl}$path").openConnection()
            as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = config.connectTimeoutMs
            connection.readTimeout = config.requestTimeoutMs
            // Every request carries the token as a Bearer Authorization header, including GETs.
            connection.setRequestProperty("Authorization", "Bearer ${config.token}")
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                // doOutput is set only when there is a body, so GET requests never open the output
                // stream.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body) }
            }
            // Reading responseCode completes the exchange; connect and read timeouts surface here
            // or in the write as SocketTimeoutException.
            val code = connection.responseCode
            // For non-2xx codes, inputStream throws, so errorStream is read instead. errorStream
            // can be null, which gives EMPTY_BODY.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseBody = stream?.use { it.readBytes() } ?: EMPTY_BODY
            return HttpResponse(code, responseBody)
        } finally {
            // The connection is released even when an exception escapes, and runCatching keeps a
            // failing disconnect from replacing the result or the original exception.
            runCatching { connection.disconnect() }
        }
    }

    private fun parseSyncResult(body: ByteArray): Outcome<SyncResult> =
        try {
            // The whole body must decode as one SyncResult; an empty body fails and becomes
            // MalformedResponse.
            Outcome.Ok(json.decodeFromString(SyncResult.serializer(), body.toString(Charsets.UTF_8)))
        } catch (e: SerializationException) {
            Outcome.Failure(FailureReason("MalformedResponse", "响应解析失败：${e.message ?: "未知"}"))
        } catch (e: IllegalArgumentException) {
            Outcome.Failure(FailureReason("MalformedResponse", "响应解析失败：${e.message ?: "未知"}"))
        }

    private fun parseModelingResult(body: ByteArray): Outcome<SyncResult> =
        try {
            val result = json.decodeFromString(
                ModelingSyncResult.serializer(),
                body.toString(Charsets.UTF_8),
            )
            Outcome.Ok(result.toSyncResult())
        } catch (e: SerializationException) {
            Outcome.Failure(FailureReason("MalformedResponse", "响应解析失败：${e.message ?: "未知"}"))
        } catch (e: IllegalArgumentException) {
            Outcome.Failure(FailureReason("MalformedResponse", "响应解析失败：${e.message ?: "未知"}"))
        }

    /** 400 拒绝时尝试从 `{error, detail}` 取可读说明；取不到回原文。 */
    private fun rejectDetail(body: ByteArray): String {
        val text = body.toString(Charsets.UTF_8)
        return try {
            // SerializationException extends IllegalArgumentException, so the catch below covers
            // invalid JSON as well as jsonPrimitive on a non-primitive value. A JSON array or
            // scalar becomes null via as? and returns the raw text.
            val obj = json.parseToJsonElement(text) as? JsonObject
            val error = obj?.get("error")?.jsonPrimitive?.contentOrNull
            val detail = obj?.get("detail")?.jsonPrimitive?.contentOrNull
            // For example, {"error":"BadSchema","detail":"missing id"} gives "BadSchema: missing
            // id", {"error":"BadSchema"} gives "BadSchema", and a body with only detail returns
            // the whole text.
            when {
                error != null && detail != null -> "$error: $detail"
                error != null -> error
                else -> text
            }
        } catch (e: IllegalArgumentException) {
            text
        }
    }

    private fun authFailed(code: Int) =
        Outcome.Failure(FailureReason("AuthFailed", "鉴权失败（HTTP $code）"))

    /**
     * Unexpected HTTP codes share the NetworkError reason with IO failures and are told apart only
     * by the message.
     */
    private fun serverError(code: Int) =
        Outcome.Failure(FailureReason("NetworkError", "服务端返回 HTTP $code"))

    private fun timeout() =
        Outcome.Failure(FailureReason("Timeout", "请求超时"))

    /**
     * An exception without a message falls back to a fixed text, so the detail is never null.
     */
    private fun networkError(e: IOException) =
        Outcome.Failure(FailureReason("NetworkError", e.message ?: "网络异常"))

    /**
     * Status and body are captured in full so that the connection can be disconnected before the
     * caller maps the response.
     */
    private class HttpResponse(val code: Int, val body: ByteArray)

    companion object {
        const val SYNC_PATH = "/sync/inspections"
        const val EXPORT_PATH = "/export/v2"
        const val MODELING_SYNC_PATH = "/sync/modeling-changes"
        const val NTRIP_CONFIG_PATH = "/config/ntrip"

        private const val BAD_REQUEST = 400
        private const val NOT_FOUND = 404

        // One shared empty array stands in whenever there is no response body, so no new array is
        // allocated per call.
        private val EMPTY_BODY: ByteArray = ByteArray(0)
    }
}
