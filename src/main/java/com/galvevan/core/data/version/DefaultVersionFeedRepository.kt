/*
 * Fetches the version manifest through a VersionFeedFetcher and decodes it into a VersionFeed.
 * The endpoint (the config's, or the per-call override) is validated first; a timeout, any other
 * I/O failure and an undecodable body each become their own FailureReason, so fetch never throws.
 */
package com.galvevan.core.data.version

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * 默认版本订阅仓库：[fetcher] 取原始 JSON，本类负责校验端点与解析。
 */
class DefaultVersionFeedRepository(
    private val config: VersionFeedConfig = VersionFeedConfig(),
    private val fetcher: VersionFeedFetcher = HttpUrlConnectionVersionFeedFetcher(config),
) : VersionFeedRepository {

    /** 服务端可在清单里加字段而不破坏解析。 */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun fetch(overrideUrl: String?): Outcome<VersionFeed> {
        val effective = if (overrideUrl != null) config.copy(endpointUrl = overrideUrl) else config
        effective.validate()?.let { return Outcome.Failure(it) }
        val body = try {
            fetcher.fetch(effective.endpointUrl.trim())
        } catch (e: SocketTimeoutException) {
            return Outcome.Failure(FailureReason("Timeout", "请求超时"))
        } catch (e: IOException) {
            return Outcome.Failure(FailureReason("NetworkError", e.message ?: "网络异常"))
        }
        return try {
            Outcome.Ok(json.decodeFromString(VersionFeed.serializer(), body))
        } catch (e: SerializationException) {
            Outcome.Failure(FailureReason("MalformedResponse", "版本清单解析失败：${e.message ?: "未知"}"))
        } catch (e: IllegalArgumentException) {
            Outcome.Failure(FailureReason("MalformedResponse", "版本清单解析失败：${e.message ?: "未知"}"))
        }
    }
}
