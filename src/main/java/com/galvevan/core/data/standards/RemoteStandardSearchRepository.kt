/*
 * Searches a remote standards service over HTTP and turns its JSON replies into domain pages.
 * Every public call switches to the IO dispatcher and goes through searchPage. searchPage loads
 * the server config from the settings store, falling back to the default, then builds the URL and
 * calls the transport. It maps status codes and I/O errors to failure reasons and passes
 * successful bodies to parseStandardPage. Category and tag lists are collected from at most two
 * unfiltered pages, not from a full scan.
 */
package com.galvevan.core.data.standards

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.data.sync.SyncConfig
import com.galvevan.core.data.sync.SyncDefaults
import com.galvevan.core.data.sync.SyncSettingsStore
import com.galvevan.core.domain.contract.StandardSearchCodes
import com.galvevan.core.domain.contract.StandardSearchRepository
import com.galvevan.core.domain.entity.Standard
import com.galvevan.core.domain.entity.StandardPage
import com.galvevan.core.domain.standards.buildStandardSearchUrl
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** 远程标准检索：联网不可用时返回 [Outcome.Failure]。 */
class RemoteStandardSearchRepository(
    private val settingsStore: SyncSettingsStore,
    private val transport: StandardHttpTransport = HttpUrlConnectionStandardTransport(),
    private val defaultConfig: SyncConfig? = SyncDefaults.config,
) : StandardSearchRepository {

    override suspend fun search(
        query: String,
        category: String?,
        tag: String?,
        limit: Int,
        offset: Int,
    ): Outcome<StandardPage> =
        withContext(Dispatchers.IO) {
            // The whole request runs on the IO dispatcher, including config loading and the
            // transport call.
            searchPage(query, category, tag, limit, offset)
        }

    override suspend fun categories(): Outcome<List<String>> =
        withContext(Dispatchers.IO) {
            // Facets come from an empty query with no category or tag filter, so every standard is
            // a candidate.
            val first = searchPage(query = "", category = null, tag = null, limit = FACET_LIMIT, offset = 0)
            // Only a failed first page fails the call; a failure on the optional second page is
            // ignored and the first page's values are still returned.
            if (first is Outcome.Failure) return@withContext first
            val firstOk = first as Outcome.Ok
            val seen = mutableSetOf<String>()
            seen += firstOk.value.items.map { it.category }
            val total = firstOk.value.total
            // A second request is made only when the server reports more items than it returned.
            // For example, total 450 with 200 returned gives lastOffset 250 and reads items 250 to
            // 449, while total 150 with 150 returned needs no second call. A reported limit of
            // zero also skips it.
            if (total > firstOk.value.items.size && firstOk.value.limit > 0) {
                val lastOffset = (total - FACET_LIMIT).coerceAtLeast(0)
                val last = searchPage("", null, null, FACET_LIMIT, lastOffset)
                if (last is Outcome.Ok) seen += last.value.items.map { it.category }
            }
            // Blank names are dropped and the set is sorted, so duplicates collapse and the order
            // does not depend on the server.
            Outcome.Ok(seen.filter { it.isNotBlank() }.sorted())
        }

    override suspend fun tags(): Outcome<List<String>> =
        withContext(Dispatchers.IO) {
            // Uses the same first-page and last-page sampling as categories, but each standard
            // contributes all of its tags.
            val first = searchPage(query = "", category = null, tag = null, limit = FACET_LIMIT, offset = 0)
            if (first is Outcome.Failure) return@withContext first
            val firstOk = first as Outcome.Ok
            val seen = mutableSetOf<String>()
            seen += firstOk.value.items.flatMap { it.tags }
            val total = firstOk.value.total
            if (total > firstOk.value.items.size && firstOk.value.limit > 0) {
                val lastOffset = (total - FACET_LIMIT).coerceAtLeast(0)
                val last = searchPage("", null, null, FACET_LIMIT, lastOffset)
                if (last is Outcome.Ok) seen += last.value.items.flatMap { it.tags }
            }
            Outcome.Ok(seen.filter { it.isNotBlank() }.sorted())
        }

    private suspend fun searchPage(
        query: String,
        category: String?,
        tag: String?,
        limit: Int,
        offset: Int,
    ): Outcome<StandardPage> {
        // A stored config takes precedence over the default, and either may be null.
        val config = settingsStore.load() ?: defaultConfig
        if (config == null) {
            return Outcome.Failure(
                FailureReason("NETWORK", "未配置数据仓服务器"),
            )
        }
        // validate returns a description of the problem, or null when the config is usable; its
        // detail is preferred over its code for the message.
        config.validate()?.let { invalid ->
            return Outcome.Failure(
                FailureReason("NETWORK", invalid.detail ?: invalid.code),
            )
        }

        val url = buildStandardSearchUrl(
            baseUrl = config.normalizedBaseUrl,
            query = query,
            category = category,
            tag = tag,
            limit = limit,
            offset = offset,
        )
        return try {
            val response = transport.get(url, config.token)
            when {
                // Any status outside 2xx is a failure, and 401 and 403 both report the code
                // "HTTP_401".
                response.code !in 200..299 ->
                    when (response.code) {
                        401, 403 -> Outcome.Failure(
                            FailureReason("HTTP_401", "HTTP ${response.code}"),
                        )
                        else -> Outcome.Failure(
                            FailureReason(StandardSearchCodes.http(response.code), "HTTP ${response.code}"),
                        )
                    }
                else -> parseStandardPage(response.body)
            }
        } catch (_: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so it must be caught first to
            // get its own message.
            Outcome.Failure(FailureReason("NETWORK", "联网检索超时"))
        } catch (e: IOException) {
            Outcome.Failure(FailureReason("NETWORK", e.message ?: "网络异常"))
        } catch (e: IllegalArgumentException) {
            // An invalid argument raised by the transport is reported as a network failure,
            // falling back to an invalid-address message.
            Outcome.Failure(FailureReason("NETWORK", e.message ?: "服务器地址无效"))
        }
    }

    private companion object {
        /** 单次分面请求的条目上限。 */
        const val FACET_LIMIT = 200
    }
}

/**
 * Unknown fields in the response are skipped, so extra server fields do not make decoding fail.
 */
private val STANDARD_JSON = Json { ignoreUnknownKeys = true }

/** 将检索响应体解析为 [StandardPage]；解析失败返回 BAD_JSON。 */
fun parseStandardPage(body: String): Outcome<StandardPage> =
    try {
        val dto = STANDARD_JSON.decodeFromString(StandardPageDto.serializer(), body)
        // Negative total, limit or offset values are clamped to zero; for example, a total of -3
        // becomes 0.
        Outcome.Ok(
            StandardPage(
                dto.total.coerceAtLeast(0),
                dto.limit.coerceAtLeast(0),
                dto.offset.coerceAtLeast(0),
                dto.items.map {
                    Standard(it.id, it.category, it.title, it.content, it.tags, it.source)
                },
            ),
        )
    } catch (e: SerializationException) {
        // Both kinds of decoding failure map to BAD_JSON and use the exception message when one
        // exists.
        badJson(e)
    } catch (e: IllegalArgumentException) {
        badJson(e)
    }

private fun badJson(e: Throwable): Outcome.Failure =
    Outcome.Failure(FailureReason("BAD_JSON", e.message ?: "标准检索响应解析失败"))
