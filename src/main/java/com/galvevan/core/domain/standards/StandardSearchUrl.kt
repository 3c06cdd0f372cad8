/*
 * Assembles a standards-search URL string from a base address, the fixed path and a query string,
 * without sending any request. Parameters always appear in the order q, category, tag, limit,
 * offset.
 */
package com.galvevan.core.domain.standards

import java.net.URLEncoder

/** 规范检索接口 `GET /standards/search` 的路径。 */
const val STANDARD_SEARCH_PATH: String = "/standards/search"

/**
 * 构造规范检索请求 URL（纯工具，不发请求、无副作用）。
 *
 * 拼装固定路径 [STANDARD_SEARCH_PATH] 与查询参数。[baseUrl] 先去首尾空白，再去尾部 `/`
 * （`"https://api.example"` / `"https://api.example/"` 均得 `https://api.example/standards/search`）。
 * 参数值走 URL 编码（`java.net.URLEncoder.encode(_, "UTF-8")` + `+ → %20`）。
 * 空白的 [category] / [tag] 视同未传。
 *
 * @param baseUrl 后端根地址（末尾 `/` 可有可无），如 `"https://api.example"`。
 * @param query 检索关键词（如 `"HDPE"`），URL 编码后入 `q` 参数。
 * @param category 规范分类过滤。
 * @param tag 标签过滤。
 * @param limit 分页条数，负数按 0 处理。
 * @param offset 分页偏移量，负数按 0 处理。
 * @return 完整检索 URL，如 `https://api.example/standards/search?q=HDPE&limit=20&offset=0`。
 */
fun buildStandardSearchUrl(
    baseUrl: String,
    query: String,
    category: String? = null,
    tag: String? = null,
    limit: Int = 50,
    offset: Int = 0,
): String {
    // trimEnd strips every trailing slash, so "x//" also becomes "x" before the path is appended.
    val root = baseUrl.trim().trimEnd('/')
    val params = buildList {
        // q is always sent, even for a blank query. A literal plus in the input is encoded as %2B
        // first, so the later replace rewrites only spaces.
        add("q=${query.encode()}")
        category?.takeIf { it.isNotBlank() }?.let { add("category=${it.encode()}") }
        tag?.takeIf { it.isNotBlank() }?.let { add("tag=${it.encode()}") }
        add("limit=${limit.coerceAtLeast(0)}")
        add("offset=${offset.coerceAtLeast(0)}")
    }
    return buildString {
        append(root)
        append(STANDARD_SEARCH_PATH)
        append('?')
        append(params.joinToString("&"))
    }
}

// `URLEncoder` 按表单编码口径把空格编为 `+`，这里换成 `%20`。
private fun String.encode(): String =
    URLEncoder.encode(this, "UTF-8").replace("+", "%20")
